/*
 * Gson model of one smart bridge sensor. uid, type and name can only be read here, while the four
 * thresholds also have setters so callers can change them. Every number starts at -1 and the name
 * at empty, so a key missing from the JSON reads as -1 rather than 0.
 */
package app.rule.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One sensor of a smart bridge ("smartbridge" section, "device" list): its uid, type (2 PIR, 4
 * climate, 5 door), name and thresholds.
 */
public class RuleEntry {

    /**
     * The JSON key is uid while the Java name is id; getId returns this value.
     */
    @Expose
    @SerializedName("uid")
    private int id = -1;

    @Expose
    @SerializedName("type")
    private int type = -1;

    @Expose
    @SerializedName("name")
    private String name = "";

    @Expose
    @SerializedName("temperature.unit")
    private int temperatureUnit = -1;

    @Expose
    @SerializedName("temperature.max")
    private int temperatureMax = -1;

    @Expose
    @SerializedName("temperature.min")
    private int temperatureMin = -1;

    /**
     * The Java names say moisture, but the keys are humidity.max and humidity.min.
     */
    @Expose
    @SerializedName("humidity.max")
    private int moistureMax = -1;

    @Expose
    @SerializedName("humidity.min")
    private int moistureMin = -1;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public int getTemperatureMax() {
        return temperatureMax;
    }

    public int getTemperatureMin() {
        return temperatureMin;
    }

    public int getMoistureMax() {
        return moistureMax;
    }

    public int getMoistureMin() {
        return moistureMin;
    }

    /**
     * The threshold setters take any int; nothing checks that min stays below max.
     */
    public void setTemperatureMax(int temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public void setTemperatureMin(int temperatureMin) {
        this.temperatureMin = temperatureMin;
    }

    public void setMoistureMax(int moistureMax) {
        this.moistureMax = moistureMax;
    }

    public void setMoistureMin(int moistureMin) {
        this.moistureMin = moistureMin;
    }
}
