/*
 * Gson model for temperature history under "events". The history, its date and its unit all arrive
 * as strings, so any parsing of the series is left to the caller.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TemperatureHistorySettings {

    @SerializedName("events")
    @Expose
    public TemperatureHistory events = new TemperatureHistory();

    public class TemperatureHistory {

        @SerializedName("temperature.history")
        @Expose
        public String history = "";

        @SerializedName("temperature.history.date")
        @Expose
        public String historyDate = "";

        @SerializedName("temperature.history.unit")
        @Expose
        public String historyUnit = "";
    }
}
