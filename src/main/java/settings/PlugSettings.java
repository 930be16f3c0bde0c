/*
 * Gson maps the "events" object onto the inner PushEvents, whose three int fields carry the dotted
 * push keys; events starts filled, so a fresh object writes all three as 0.
 */
package settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The push switches an SP-1101W takes, under "events".
 */
public class PlugSettings {

    public class PushEvents {
        @Expose
        @SerializedName("push.enable")
        public int pushEnabled;
        @Expose
        @SerializedName("power.switch.push")
        public int powerEnabled;
        @Expose
        @SerializedName("reconnect.push")
        public int reconnEnabled;
    }

    @Expose
    @SerializedName("events")
    public PushEvents events = new PushEvents();
}
