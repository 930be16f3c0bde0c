/*
 * One event rule whose six int or string fields map to dotted JSON keys such as "smartbridge.uid"
 * through @SerializedName. The Java names can differ from those keys, for example enabled maps to
 * "enable".
 */
package app.rule.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventRule {
    @Expose
    @SerializedName("enable")
    public int enabled;

    @Expose
    @SerializedName("smartbridge.uid")
    public int smartbridgeUid;

    @Expose
    @SerializedName("event.type")
    public int eventType;

    @Expose
    @SerializedName("action.mac")
    public String actionMac;

    @Expose
    @SerializedName("action.type")
    public int actionType;

    @Expose
    @SerializedName("event.condition")
    public int eventCondition;

    /**
     * Copies the arguments in declaration order with no checks, so a null actionMac is stored as
     * is.
     */
    public EventRule(int enabled, int smartbridgeUid, int eventType, String actionMac, int actionType, int eventCondition) {
        this.enabled = enabled;
        this.smartbridgeUid = smartbridgeUid;
        this.eventType = eventType;
        this.actionMac = actionMac;
        this.actionType = actionType;
        this.eventCondition = eventCondition;
    }

    @Override
    public String toString() {
        // Labels each value with its JSON key rather than its field name, so the output matches
        // the serialized form.
        return "enable = " + enabled + ", smartbridge.uid = " + smartbridgeUid + ", event.type = " +
                eventType + ", action.mac = " + actionMac + ", action.type = " + actionType + ", " +
                        "event.condition = " + eventCondition;
    }
}
