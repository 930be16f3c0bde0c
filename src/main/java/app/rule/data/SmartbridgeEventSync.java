/*
 * Temperature sync rule that takes one of two JSON shapes depending on whether isSupported() holds
 * after applyModel. In the supported case a one-device smartbridge list carries the type, uid and
 * temperature limits; otherwise a flat events object carries only the limits and unit. Only the
 * field for the chosen branch is created, and the other stays null.
 */
package app.rule.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.DeviceList;
import config.DeviceRule;
import model.TemperatureConfig;
import model.ThresholdsModel;
import app.rule.model.RuleValue;

public class SmartbridgeEventSync extends DeviceRule {

    @Expose
    @SerializedName("smartbridge")
    public DeviceList<TemperatureConfig> smartbridge;

    @Expose
    @SerializedName("events")
    private ThresholdsModel events;

    public SmartbridgeEventSync(String model) {
        applyModel(model);
        if (isSupported()) {
            smartbridge = new DeviceList<>();
            smartbridge.addDevice(new TemperatureConfig());
        } else {
            events = new ThresholdsModel();
        }
    }

    /**
     * Re-tests isSupported(), so it must give the same answer as in the constructor, or the null
     * field is dereferenced. value.getTemperature() must not be null.
     */
    @Override
    public void onResult(RuleValue value) {
        if (isSupported()) {
            // Only the supported branch guards against a missing device; the events branch assumes
            // the constructor created it.
            if (smartbridge.getDevice() != null) {
                smartbridge.getDevice().setType(value.getType());
                smartbridge.getDevice().setUid(value.getEventId());
                smartbridge.getDevice().setTemperatureMax(value.getTemperature().getMax());
                smartbridge.getDevice().setTemperatureMin(value.getTemperature().getMin());
                smartbridge.getDevice().setTemperatureUnit(value.getTemperature().getUnit());
            }
        } else {
            events.setMax(value.getTemperature().getMax());
            events.setMin(value.getTemperature().getMin());
            events.setUnit(value.getTemperature().getUnit());
        }
    }
}
