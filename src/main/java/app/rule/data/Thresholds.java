/*
 * Temperature and moisture limits plus a temperature unit, serialized under dotted keys.
 */
package app.rule.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Thresholds {

    /**
     * Every field starts at -1, so a fresh instance serializes -1 for any value that was never set
     * or deserialized.
     */
    @Expose
    @SerializedName("temperature.max")
    private int temperatureMax = -1;

    @Expose
    @SerializedName("temperature.min")
    private int temperatureMin = -1;

    @Expose
    @SerializedName("temperature.unit")
    private int temperatureUnit = -1;

    @Expose
    @SerializedName("moisture.max")
    private int moistureMax = -1;

    @Expose
    @SerializedName("moisture.min")
    private int moistureMin = -1;

    public int getMoistureMax() {
        return moistureMax;
    }

    public int getMoistureMin() {
        return moistureMin;
    }

    public int getTemperatureMax() {
        return temperatureMax;
    }

    public int getTemperatureMin() {
        return temperatureMin;
    }

    /**
     * The unit has a getter but no setter, so only deserialization can change it from -1.
     */
    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setMoistureMax(int moistureMax) {
        this.moistureMax = moistureMax;
    }

    public void setMoistureMin(int moistureMin) {
        this.moistureMin = moistureMin;
    }

    public void setTemperatureMax(int temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public void setTemperatureMin(int temperatureMin) {
        this.temperatureMin = temperatureMin;
    }
}
