/*
 * Gathers the push switches in an "events" object. Each key matches one in DeviceStateModel's
 * events section and starts at 0, so a fresh object sends all eight as 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushEventConfig {

    @SerializedName("events")
    @Expose
    public PushEventsSection events = new PushEventsSection();

    public class PushEventsSection {
        @SerializedName("md.pn.enable")
        @Expose
        public int mdPnEnable = 0;

        @SerializedName("pir.pn.enable")
        @Expose
        public int pirPnEnable = 0;

        @SerializedName("sd.pn.enable")
        @Expose
        public int sdPnEnable = 0;

        @SerializedName("reconnect.push")
        @Expose
        public int reconnectPush = 0;

        @SerializedName("battery.low.pn.enable")
        @Expose
        public int batteryLowPnEnable = 0;

        @SerializedName("temperature.pn.enable")
        @Expose
        public int temperaturePnEnable = 0;

        @SerializedName("moisture.pn.enable")
        @Expose
        public int moisturePnEnable = 0;

        /**
         * "push.enable" is its own key beside the per-event flags, and this class does not link
         * its value to theirs.
         */
        @SerializedName("push.enable")
        @Expose
        public int pushEnable = 0;
    }
}
