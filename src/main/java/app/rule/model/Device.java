/*
 * A device as the rule screens use it, as an abstract base. Subclasses supply the identity, the
 * connection details, the event and action lists and the thresholds for each event, and they take
 * threshold configs and rule entries through the setters. The base keeps one LoginState for each
 * device. It is created with the device and never replaced, so every caller that reads or advances
 * the login step through getLoginState shares the same object.
 */
package app.rule.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.List;

import app.rule.data.Thresholds;
import app.rule.entry.RuleEntry;
import util.SnapshotManager;

/**
 * A device as the smart rule screens see it: what it can report (events) and do (actions), how
 * to reach it, and where it is in the login sequence (getLoginState).
 */
public abstract class Device {

    /**
     * Login step of the rule exchange: -1 skipped, 0 connecting, 1 probed, 3 logging in, 4 done.
     */
    public static class LoginState {
        /**
         * Starts at -1, so a device whose login never ran reads as skipped.
         */
        private int state = -1;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Final and built with the device, so getLoginState hands out the same object for the device's
     * whole lifetime.
     */
    private final LoginState loginState = new LoginState();

    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * The device's snapshot, or null when none was saved for this MAC.
     */
    protected Bitmap getDeviceBitmap(Context context, String mac) {
        // Passes 0 for both size arguments; what a zero size means is decided inside
        // SnapshotManager.loadSnapshot.
        return SnapshotManager.loadSnapshot(context, mac, 0, 0);
    }

    public abstract List<ActionItem> getActions();

    public abstract List<ActionItem> getEvents();

    /**
     * The duid the device is addressed by.
     */
    public abstract String getName();

    public abstract Drawable getIcon();

    public abstract RuleValue getRuleValue(int eventId);

    public abstract String getIp();

    public abstract String getMac();

    public abstract String getModelName();

    public abstract String getProductName();

    public abstract String getPassword();

    /**
     * 0 for a device found by the LAN search, 1 for one known only from the database.
     */
    public abstract int getSource();

    public abstract String getUsername();

    public abstract int getPort();

    public abstract void setEventsConfig(Thresholds events);

    public abstract void setRuleEntries(List<RuleEntry> entries);

    public abstract void setSelvaToEntries(List<RuleEntry> entries);
}
