/*
 * Mutable holder for one smart rule while the rule pages edit it. Each setter returns the same
 * object, so a rule can be built in one chain. The owning device and the action target are
 * separate Device references. Event type, condition and sensor uid describe the trigger, and
 * action type says what the target does. Nothing here validates the values or keeps the fields
 * consistent with each other; callers do that.
 */
package app.device.rule;

import app.rule.model.Device;

/**
 * One smart rule: when the event (type, condition, smart bridge sensor uid) happens on the owning
 * device, that device makes the action device carry out the action type. The event and action
 * fields are what a device holds; label, value text and unit are for display and editing, type is
 * how the owning device was found (0 LAN search, 1 database) and status 1 greys the row out.
 */
public class SelvaTo {
    private Device device;
    private Device actionTarget;
    private int eventType;
    private int eventCondition;
    /**
     * This uid is only set for events from a smart bridge sensor; it stays 0 until a setter gives
     * it a value.
     */
    private int smartbridgeUid;
    private int actionType;
    /**
     * Starts false, so a new rule is off until setEnabled(true) is called.
     */
    private boolean enabled;
    /**
     * label and valueText start as empty strings rather than null, so display code can use them
     * right away.
     */
    private String label = "";
    private String valueText = "";
    /**
     * Plain int with no range check; its meaning is left to the pages that edit the rule.
     */
    private int unit;
    /**
     * type and status both default to 0, so a new rule counts as found by LAN search and is not
     * greyed out.
     */
    private int type;
    private int status;

    public Device getDevice() {
        return device;
    }

    /**
     * Example chain: new
     * SelvaTo().setDevice(d).setActionTarget(t).setActionType(101).setEnabled(true).
     */
    public SelvaTo setDevice(Device device) {
        this.device = device;
        return this;
    }

    public Device getActionTarget() {
        return actionTarget;
    }

    public SelvaTo setActionTarget(Device actionTarget) {
        this.actionTarget = actionTarget;
        return this;
    }

    public int getEventType() {
        return eventType;
    }

    public SelvaTo setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    public int getEventCondition() {
        return eventCondition;
    }

    public SelvaTo setEventCondition(int eventCondition) {
        this.eventCondition = eventCondition;
        return this;
    }

    public int getSmartbridgeUid() {
        return smartbridgeUid;
    }

    public SelvaTo setSmartbridgeUid(int smartbridgeUid) {
        this.smartbridgeUid = smartbridgeUid;
        return this;
    }

    public int getActionType() {
        return actionType;
    }

    public SelvaTo setActionType(int actionType) {
        this.actionType = actionType;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SelvaTo setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public SelvaTo setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getValueText() {
        return valueText;
    }

    public SelvaTo setValueText(String valueText) {
        this.valueText = valueText;
        return this;
    }

    public int getUnit() {
        return unit;
    }

    public SelvaTo setUnit(int unit) {
        this.unit = unit;
        return this;
    }

    public int getType() {
        return type;
    }

    public SelvaTo setType(int type) {
        this.type = type;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public SelvaTo setStatus(int status) {
        this.status = status;
        return this;
    }
}
