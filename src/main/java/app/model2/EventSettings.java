/*
 * Gson model wrapping a list of EventRecord objects under the keys "events" and then "event.list".
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.model.EventRecord;

public class EventSettings {

    @SerializedName("events")
    @Expose
    public EventList events = new EventList();

    public class EventList {

        @SerializedName("event.list")
        @Expose
        public List<EventRecord> eventList;

        /**
         * Seeds the list with one default EventRecord, so a new instance serializes a one-element
         * list rather than null or empty. Deserializing a reply that has this key replaces the
         * list.
         */
        EventList() {
            EventRecord eventRecord = new EventRecord();
            this.eventList = new ArrayList<EventRecord>();
            this.eventList.add(eventRecord);
        }
    }
}
