/*
 * Collects one model's events and actions. createSupportList fills the two lists through the
 * protected add methods, and the getters return those same lists. They are empty until it runs,
 * and they hold duplicates if it runs twice.
 */
package app.rule.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Events and actions of one device model; each model fills the lists in createSupportList.
 */
public abstract class DeviceCapability {
    private final List<ActionItem> eventList = new ArrayList<ActionItem>();
    private final List<ActionItem> actionList = new ArrayList<ActionItem>();

    public abstract void createSupportList();

    protected void add2EventList(ActionItem item) {
        eventList.add(item);
    }

    protected void add2ActionList(ActionItem item) {
        actionList.add(item);
    }

    public List<ActionItem> getSupportEventList() {
        return eventList;
    }

    public List<ActionItem> getSupportActionList() {
        return actionList;
    }
}
