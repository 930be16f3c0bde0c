/*
 * Adds the reply header and the bridge section to the rule fields inherited from SelvaToConfig, so
 * one parse fills all three.
 */
package bridge;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.SelvaToConfig;
import settings.SmartbridgeConfig;

/**
 * A smart bridge's reply to its rule "get": the rules, the reply's cmd_result (1 done) and the
 * "smartbridge" section.
 */
public class RuleResponseV2 extends SelvaToConfig {
    @Expose
    @SerializedName("cmd_result")
    private int header;

    @Expose
    @SerializedName("smartbridge")
    private SmartbridgeConfig body = new SmartbridgeConfig();

    public int getHeader() {
        return header;
    }

    public SmartbridgeConfig getBody() {
        return body;
    }
}
