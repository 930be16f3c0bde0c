/*
 * Gson-mapped object with a "pair" block and an "events" block whose event.list holds EventRecord
 * entries.
 */
package app.settings;

import app.model.EventRecord;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EventsConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("events")
    public EventList events = new EventList();

    public class EventList {
        @Expose
        @SerializedName("event.list")
        public List<EventRecord> eventList = null;


        /**
         * Runs after the field initializer and replaces null with a list seeded with one default
         * EventRecord, so a new instance serializes a one-element list rather than null.
         */
        EventList() {
            EventRecord record = new EventRecord();
            eventList = new ArrayList<EventRecord>();
            eventList.add(record);
        }

    }

    public class PairSettings {
        @Expose
        @SerializedName("select.number")
        public int selectNumber = 0;

    }

}
