/*
 * Gson model for two integers, "sd.enable" and "sd.level", nested under "events"; both default to
 * 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SdCardSettings {

    @SerializedName("events")
    @Expose
    public SdCardEvents events = new SdCardEvents();

    public class SdCardEvents {

        @SerializedName("sd.enable")
        @Expose
        public int enable = 0;

        @SerializedName("sd.level")
        @Expose
        public int level  = 0;

    }
}
