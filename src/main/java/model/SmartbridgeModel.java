/*
 * Adds two exposed humidity fields to what config.DeviceInfo holds. Both are -1 until set, and the
 * setters store values unchecked.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.DeviceInfo;

/**
 * Humidity thresholds of one smart bridge sensor, for a rule "set".
 */
public class SmartbridgeModel extends DeviceInfo {
    @Expose
    @SerializedName("humidity.max")
    private int max = -1;

    @Expose
    @SerializedName("humidity.min")
    private int min = -1;

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }
}
