/*
 * Gson model of three temperature fields, each -1 until its setter runs. The setters take values
 * unchecked, and fields never set are still written as -1.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Temperature thresholds of a camera's "events" section, for a rule "set".
 */
public class ThresholdsModel {
    @Expose
    @SerializedName("temperature.max")
    private int max = -1;

    @Expose
    @SerializedName("temperature.min")
    private int min = -1;

    @Expose
    @SerializedName("temperature.unit")
    private int unit = -1;

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }
}
