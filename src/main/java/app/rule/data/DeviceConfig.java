/*
 * Gson-mapped device configuration with threshold, feature and smartbridge sections stored under
 * the keys events, feature and smartbridge, each starting as a fresh empty object.
 */
package app.rule.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.SelvaToConfig;
import settings.FeatureConfig;
import settings.SmartbridgeConfig;

public class DeviceConfig extends SelvaToConfig {

    public String name = "";

    @Expose
    @SerializedName("events")
    private Thresholds events = new Thresholds();

    @Expose
    @SerializedName("feature")
    private FeatureConfig feature = new FeatureConfig();

    @Expose
    @SerializedName("smartbridge")
    private SmartbridgeConfig smartbridge = new SmartbridgeConfig();

    public Thresholds getEvents() {
        return events;
    }

    public SmartbridgeConfig getSmartbridge() {
        return smartbridge;
    }
}
