/*
 * Base for device rules: pairs a Gson-mapped RuleSet under "selvato", created empty by the
 * constructor, with a supported flag set by applyModel; subclasses receive results through
 * onResult.
 */
package config;

import app.rule.model.RuleValue;
import app.rule.data.RuleSet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class DeviceRule {
    private boolean supported;

    @Expose
    @SerializedName("selvato")
    private RuleSet selvaTo;

    public DeviceRule() {
        selvaTo = new RuleSet();
    }

    /**
     * Only one exact model string sets supported to true; any other model leaves the flag as it
     * was, and nothing in this class sets it back to false.
     */
    public void applyModel(String model) {
        switch (model) {
            case "IC-5170SC":
                supported = true;
                break;
        }
    }

    public RuleSet getSelvaTo() {
        return selvaTo;
    }

    public boolean isSupported() {
        return supported;
    }

    public abstract void onResult(RuleValue ruleValue);

}
