/*
 * Builds a date and time request from the phone's clock and time zone, serialized by Gson under
 * "status" and "datetime". populate() is the entry point and fills every datetime field. It uses
 * formatTimestamp for the systemtime string, findTimezoneIndex to map the zone onto a table read
 * from app resources, and getTimezoneName for the city text. The status section is never filled by
 * this class.
 */
package app.device.settings;

import android.content.Context;

import com.garmetra.edilife.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeRequest
{
    public class SystemTimeStatus
    {
        @Expose @SerializedName("systemtime")
        public String systemTime = "";
    }

    public class DateTimeSettings
    {
        @Expose @SerializedName("systemtime")
        public String systemTime = "";
        @Expose @SerializedName("mode")
        public int mode = 0;
        @Expose @SerializedName("tzminute")
        public int tzMinute = 0;
        @Expose @SerializedName("daylight.enable")
        public int daylightEnable = 0;
        @Expose @SerializedName("tzcity")
        public String tzCity = "";
        @Expose @SerializedName("year")
        public int year = 0;
        @Expose @SerializedName("month")
        public int month = 0;
        @Expose @SerializedName("day")
        public int day = 0;
        @Expose @SerializedName("hour")
        public int hour = 0;
        @Expose @SerializedName("minute")
        public int minute = 0;
        @Expose @SerializedName("second")
        public int second = 0;
    }

    /**
     * populate() writes primaryMode into datetime.mode.
     */
    public final int primaryMode = 1;
    public final int secondaryMode = 2;

    @Expose @SerializedName("status")
    public SystemTimeStatus status = new SystemTimeStatus();
    @Expose @SerializedName("datetime")
    public DateTimeSettings datetime = new DateTimeSettings();

    /**
     * Shifts the instant back by the zone's DST savings while DST is in effect, then formats it in
     * the default zone. With one hour of savings, 14:30:00 summer time becomes a string ending in
     * 133000.
     */
    private String formatTimestamp (Calendar calendar)
    {
        long timestamp = calendar.getTimeInMillis();
        TimeZone timeZone = calendar.getTimeZone();

        //Daylight saving?
        if(timeZone.inDaylightTime(calendar.getTime()))
        {
            //Subtract the offset
            timestamp -= timeZone.getDSTSavings();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return sdf.format(new Date(timestamp));
    }

    /**
     * The three resource arrays are read as parallel lists: a position matched by offset in the
     * first list, or by name in the second, selects the value returned from the third.
     */
    private int findTimezoneIndex(Context context)
    {
        String[] list_timezonegmt = context.getResources().getStringArray(R.array.m_timezonelist_gmt);
        String[] list_timezonename = context.getResources().getStringArray(R.array.m_timezonelist_name);
        int[] list_timezonenumber = context.getResources().getIntArray(R.array.m_timezonelist_number);

        // Get the device's current timezone
        TimeZone tz = TimeZone.getDefault();
        // Build the offset as "+HHMM" / "-HHMM"
        int rawOffset = tz.getRawOffset();
        // Integer division truncates toward zero. A raw offset of -12600000 ms gives hours -3 and
        // minutes -210 % 60 = -30, formatted "-0330"; +20700000 gives "+0545". The raw offset
        // leaves out daylight saving.
        int rawOffsetHours = rawOffset / (60 * 60 * 1000);
        int rawOffsetMins = rawOffset / (60 * 1000) % 60;
        // The sign comes from the whole offset because Math.abs drops it from the parts, and for a
        // -00:30 zone the hours part is 0.
        String offset = rawOffset >= 0 ? "+" : "-";
        offset = String.format("%s%02d%02d", offset, Math.abs(rawOffsetHours), Math.abs(rawOffsetMins));

        int timezoneIndex = -1;
        for(int i=0; i<list_timezonegmt.length; i++)
        {
            if(list_timezonegmt[i].equalsIgnoreCase(offset))
            {
                // Offset found, no need to look for alternatives
                timezoneIndex = i;
                break;
            }
        }

        // If the offset can't be resolved, find a matching district name
        if(timezoneIndex == -1)
        {
            // Each name entry is a comma-separated list of fragments, and an entry matches when
            // any non-empty fragment occurs in the zone's English display name. The break leaves
            // only the inner loop, so a later matching entry overwrites an earlier one.
            String deviceTimezone = tz.getDisplayName(java.util.Locale.ENGLISH);
            for(int i=0; i<list_timezonename.length; i++)
            {
                String[] logicalTimezone = list_timezonename[i].split(",");
                for(int j=0; j<logicalTimezone.length; j++)
                {
                    if(logicalTimezone[j]!=null && logicalTimezone[j].length()>=1 && deviceTimezone.indexOf(logicalTimezone[j])>-1)
                    {
                        timezoneIndex = i;
                        break;
                    }
                }
            }
        }

        // Turns the list position into the table value sent as tzminute; with no match the
        // request's current tzminute is kept.
        timezoneIndex = timezoneIndex == -1 ? datetime.tzMinute : list_timezonenumber[timezoneIndex];

        return timezoneIndex;
    }

    private String getTimezoneName()
    {
        TimeZone tz = TimeZone.getDefault();
        return tz.getDisplayName(java.util.Locale.ENGLISH);
    }

    /**
     * DST handling comes from the caller's flag, not from the zone. Month is 1-based because
     * Calendar.MONTH is 0-based, so January becomes 1. During daylight saving, systemTime reads
     * one savings period earlier than the hour field, because only systemTime goes through
     * formatTimestamp.
     */
    public void populate (Context context, boolean isDaylightSavingTimeEnabled)
    {
        datetime.mode = primaryMode;
        Calendar calendarSystemTime = Calendar.getInstance();
        calendarSystemTime.setTimeInMillis(System.currentTimeMillis());
        datetime.systemTime = formatTimestamp(calendarSystemTime);
        datetime.tzMinute = findTimezoneIndex(context);
        datetime.daylightEnable = isDaylightSavingTimeEnabled ? 1 : 0;
        datetime.tzCity = getTimezoneName();
        datetime.year = calendarSystemTime.get(Calendar.YEAR);
        datetime.month = calendarSystemTime.get(Calendar.MONTH) + 1;
        datetime.day = calendarSystemTime.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR_OF_DAY is the 24-hour field, 0-23.
        datetime.hour = calendarSystemTime.get(Calendar.HOUR_OF_DAY);
        datetime.minute = calendarSystemTime.get(Calendar.MINUTE);
        datetime.second = calendarSystemTime.get(Calendar.SECOND);
    }
}
