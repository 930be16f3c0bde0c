/*
 * Gson model whose two fields start at -1 until set. The setters store any value, and the keys
 * keep their dots as written.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Moisture thresholds of a camera's "events" section, for a rule "set".
 */
public class EventsModel {
    @Expose
    @SerializedName("moisture.max")
    private int max = -1;

    @Expose
    @SerializedName("moisture.min")
    private int min = -1;

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }
}
