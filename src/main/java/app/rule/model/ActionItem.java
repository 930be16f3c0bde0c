/*
 * Value object for one selectable event or action. Its type is fixed at construction, name and
 * data come from the three-argument form, and the device is attached later through setDevice.
 */
package app.rule.model;

/**
 * One event or action a device model offers, by type code (1 motion, 2 PIR, 3 sound, 4
 * temperature, 5 door, 204 humidity; 101 switch on, 102 switch off, 104 music). Smart bridge
 * sensors also carry their name and uid (data). The rule pages tag each item with its device.
 */
public class ActionItem {
    private final int type;
    private String name;
    private int data;
    private Device device;

    /**
     * This form leaves name null and data 0; only items built with the longer form carry a sensor
     * name and uid.
     */
    public ActionItem(int type) {
        this.type = type;
    }

    public ActionItem(int type, String name, int data) {
        this.type = type;
        this.name = name;
        this.data = data;
    }

    public int getTypeCode() {
        return type;
    }

    public int getData() {
        return data;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
