/*
 * Gson fills entries from the "device" array; the list starts empty, and getEntries hands out that
 * same list, not a copy.
 */
package settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.rule.entry.RuleEntry;

/**
 * The "smartbridge" section of a reply: the bridge's sensors.
 */
public class SmartbridgeConfig {
    @Expose
    @SerializedName("device")
    private List<RuleEntry> entries = new ArrayList<>();

    public List<RuleEntry> getEntries() {
        return entries;
    }
}
