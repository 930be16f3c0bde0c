/*
 * Gson shape of the camera's cloud section. Until a reply is parsed into it, its defaults describe
 * a camera with no provider linked and every option off.
 */
package cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Cloud storage settings, held in AppState.cloudSettings: the camera's "cloud" section (custom ID
 * 104 gets it). Type -1 means no provider is linked, 0 Dropbox, 1 Google Drive.
 */
public class CloudSettings {

    @Expose
    @SerializedName("cloud")
    public Config config = new Config();

    public class Config {
        @Expose
        @SerializedName("type")
        public int type = -1;

        @Expose
        @SerializedName("status")
        public int status = 0;

        /**
         * The Java name is storage, but the JSON key is enable.
         */
        @Expose
        @SerializedName("enable")
        public int storage = 0;

        /**
         * The dotted key names one field called cycle.enable inside the cloud object; Gson does
         * not split it into a path.
         */
        @Expose
        @SerializedName("cycle.enable")
        public int cycle = 0;

        @Expose
        @SerializedName("notify.enable")
        public int notify = 0;

        @Expose
        @SerializedName("cycle.day")
        public int cycleDay = 0;

        @Expose
        @SerializedName("path")
        public String path = "";
    }
}
