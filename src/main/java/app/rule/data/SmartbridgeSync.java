/*
 * Moisture sync rule built like the temperature variant. A supported model gets a one-device
 * smartbridge list, while any other model gets a flat events object. Only max and min are copied,
 * with no unit.
 */
package app.rule.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.DeviceList;
import config.DeviceRule;
import model.EventsModel;
import model.SmartbridgeModel;
import app.rule.model.RuleValue;

public class SmartbridgeSync extends DeviceRule {

    @Expose
    @SerializedName("smartbridge")
    private DeviceList<SmartbridgeModel> smartbridge;

    @Expose
    @SerializedName("events")
    private EventsModel events;

    public SmartbridgeSync(String model) {
        applyModel(model);
        if (isSupported()) {
            smartbridge = new DeviceList<>();
            smartbridge.addDevice(new SmartbridgeModel());
        } else {
            events = new EventsModel();
        }
    }

    /**
     * Relies on isSupported() matching its constructor result and on value.getMoisture() being
     * non-null.
     */
    @Override
    public void onResult(RuleValue value) {
        if (isSupported()) {
            if (smartbridge.getDevice() != null) {
                smartbridge.getDevice().setType(value.getType());
                smartbridge.getDevice().setUid(value.getEventId());
                smartbridge.getDevice().setMax(value.getMoisture().getMax());
                smartbridge.getDevice().setMin(value.getMoisture().getMin());
            }
        } else {
            events.setMax(value.getMoisture().getMax());
            events.setMin(value.getMoisture().getMin());
        }
    }
}
