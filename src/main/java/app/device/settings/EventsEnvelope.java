/*
 * Gson data model with one "events" section carrying the int "power.off.alarm" flag, which starts
 * at 0.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventsEnvelope
{
    public class PowerOffAlarmEvents
    {
        @Expose @SerializedName("power.off.alarm")
        public int powerOffAlarm = 0;
    }

    @Expose @SerializedName("events")
    public PowerOffAlarmEvents events = new PowerOffAlarmEvents();
}
