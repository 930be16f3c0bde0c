/*
 * Gson model that places one integer, "daylight.enable", inside a "datetime" object; it defaults
 * to 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DateTimeSettings {

    @SerializedName("datetime")
    @Expose
    public DaylightInfo datetime = new DaylightInfo();

    public class DaylightInfo {

        @SerializedName("daylight.enable")
        @Expose
        public int daylightEnable = 0;

    }
}
