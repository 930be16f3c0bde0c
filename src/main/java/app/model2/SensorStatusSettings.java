/*
 * Gson model that reads current "temperature" and "moisture" integers from a "status" object; each
 * stays 0 when a reply lacks it.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SensorStatusSettings {

    @SerializedName("status")
    @Expose
    public SensorValues status = new SensorValues();

    public class SensorValues {

        @SerializedName("temperature")
        @Expose
        public int temperature = 0;

        @SerializedName("moisture")
        @Expose
        public int moisture = 0;
    }
}
