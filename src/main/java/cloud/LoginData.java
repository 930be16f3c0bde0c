/*
 * Gson body that carries only the four option keys of the cloud section, so sending it includes no
 * provider type, status or path.
 */
package cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The cloud storage options (custom ID 102): storage, cycle recording, its notification and its
 * day count.
 */
public class LoginData {

    @Expose
    @SerializedName("cloud")
    public Options data = new Options();

    public class Options {
        @Expose
        @SerializedName("enable")
        public int storage = 0;

        @Expose
        @SerializedName("cycle.enable")
        public int cycle = 0;

        @Expose
        @SerializedName("notify.enable")
        public int notify = 0;

        /**
         * Sent as a plain int, with no range check here.
         */
        @Expose
        @SerializedName("cycle.day")
        public int cycleDay = 0;
    }
}
