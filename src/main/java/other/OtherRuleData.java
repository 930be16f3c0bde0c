/*
 * Reply model that reads only cmd_result. serialize=false keeps it out of written requests, but
 * Gson still fills it when parsing. The field stays 0 if the reply lacks the key.
 */
package other;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.RuleConfig;

/**
 * The first rule "get" to a device not found on the LAN. Its reply's cmd_result (getStatus) is 1
 * when the device answers for its rules, 0 when it does not.
 */
public class OtherRuleData extends RuleConfig {
    @Expose(serialize = false)
    @SerializedName("cmd_result")
    private int status;

    public int getStatus() {
        return status;
    }
}
