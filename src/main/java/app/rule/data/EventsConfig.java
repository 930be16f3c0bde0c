/*
 * Configuration wrapper whose only own content is a non-null Thresholds under the "events" key.
 */
package app.rule.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.SelvaToConfig;

public class EventsConfig extends SelvaToConfig {

    @Expose
    @SerializedName("events")
    private Thresholds events = new Thresholds();

    public Thresholds getEvents() {
        return events;
    }
}
