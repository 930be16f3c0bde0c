/*
 * Rule payload exposing a public, initially empty Thresholds under the "events" key.
 */
package app.rule.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.RuleConfig;

public class EventsPayload extends RuleConfig {
    @Expose
    @SerializedName("events")
    public Thresholds events = new Thresholds();
}
