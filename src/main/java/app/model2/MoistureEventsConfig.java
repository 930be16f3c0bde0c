/*
 * Holds moisture history, its date and its unit as three strings in an "events" object. All three
 * start empty, and none of these keys appears in DeviceStateModel's events section.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MoistureEventsConfig {
    @SerializedName("events")
    @Expose
    public MoistureEventsSection events = new MoistureEventsSection();

    public class MoistureEventsSection {

        @SerializedName("moisture.history")
        @Expose
        public String moistureHistory = "";

        @SerializedName("moisture.history.date")
        @Expose
        public String moistureHistoryDate = "";

        @SerializedName("moisture.history.unit")
        @Expose
        public String moistureHistoryUnit = "";
    }
}
