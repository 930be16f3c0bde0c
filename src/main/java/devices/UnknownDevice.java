/*
 * Placeholder Device that answers every query with null, 0, 1 or its MAC. Code that holds a rule's
 * action device can still compare it by MAC without finding it in a device list.
 */
package devices;

import android.graphics.drawable.Drawable;

import java.util.List;

import app.rule.data.Thresholds;
import app.rule.entry.RuleEntry;
import app.rule.model.ActionItem;
import app.rule.model.Device;
import app.rule.model.RuleValue;

/**
 * Stands for a rule's action device that is in neither device list: only its MAC is known.
 */
public class UnknownDevice extends Device {
    private final String mac;

    public UnknownDevice(String mac) {
        // Stored as given; a null MAC is kept too.
        this.mac = mac;
    }

    @Override
    public List<ActionItem> getActions() {
        // Callers get null rather than an empty list, here and in getEvents, so they must check
        // before iterating.
        return null;
    }

    @Override
    public List<ActionItem> getEvents() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public RuleValue getRuleValue(int eventId) {
        return null;
    }

    @Override
    public String getIp() {
        return null;
    }

    @Override
    public String getMac() {
        return mac;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public String getProductName() {
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public int getSource() {
        return 1;
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public int getPort() {
        return 0;
    }

    /**
     * This setter and the two below discard their argument; nothing is stored.
     */
    @Override
    public void setEventsConfig(Thresholds events) {
    }

    @Override
    public void setRuleEntries(List<RuleEntry> entries) {
    }

    @Override
    public void setSelvaToEntries(List<RuleEntry> entries) {
    }
}
