package config;

import app.rule.data.RuleSet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class SelvaToConfig {
    @Expose
    @SerializedName("selvato")
    private RuleSet selvaTo;

    /**
     * Starts with an empty RuleSet, so getSelvaTo is non-null on a newly constructed instance.
     */
    public SelvaToConfig() {
        selvaTo = new RuleSet();
    }

    public RuleSet getSelvaTo() {
        return selvaTo;
    }

}
