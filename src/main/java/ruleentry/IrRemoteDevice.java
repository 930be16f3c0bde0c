/*
 * Model of a smart bridge's rule get: the rule fields of RuleConfig plus a smartbridge section
 * held as a plain Object.
 */
package ruleentry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.RuleConfig;

/**
 * The rule "get" of a smart bridge: its rules and its whole "smartbridge" section.
 */
public class IrRemoteDevice extends RuleConfig {
    /**
     * Typed as Object, so it starts as an empty object, and the section's contents are not given a
     * schema here.
     */
    @Expose
    @SerializedName("smartbridge")
    public Object smartbridge = new Object();
}
