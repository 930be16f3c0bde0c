/*
 * Gson model for temperature and moisture settings under "events": a temperature unit, max and min
 * bounds for each reading, and a mail-enable value for each. Every field is an int defaulting to
 * 0. A new instance therefore sends zero bounds for any field that is not assigned first.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SensorSettings {

    @SerializedName("events")
    @Expose
    public SensorEvents events = new SensorEvents();

    public class SensorEvents {

        /**
         * Only temperature has a unit field; the moisture bounds have no matching unit.
         */
        @SerializedName("temperature.unit")
        @Expose
        public int temperatureUnit = 0;

        @SerializedName("temperature.max")
        @Expose
        public int temperatureMax  = 0;

        @SerializedName("temperature.min")
        @Expose
        public int temperatureMin  = 0;

        @SerializedName("temperature.mail.enable")
        @Expose
        public int temperatureMailEnable = 0;

        @SerializedName("moisture.max")
        @Expose
        public int moistureMax = 0;

        @SerializedName("moisture.min")
        @Expose
        public int moistureMin = 0;

        @SerializedName("moisture.mail.enable")
        @Expose
        public int moistureMailEnable = 0;
    }
}
