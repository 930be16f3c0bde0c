/*
 * Builds a "datetime" payload from the phone's clock and default time zone, with updateDateTime as
 * the entry point. It takes one Calendar snapshot and formats it through formatSystemTime. It then
 * looks up a zone number through findTimezoneIndex against three parallel resource arrays and
 * copies the calendar fields. The "status" object is serialized too, but nothing here writes to
 * it.
 */
package app.model2;

import android.content.Context;

import com.garmetra.edilife.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeSettings {

    public final int firstValue = 1;
    public final int secondValue = 2;

    @SerializedName("status")
    @Expose
    public StatusInfo status = new StatusInfo();

    @SerializedName("datetime")
    @Expose
    public DateTimeInfo datetime = new DateTimeInfo();

    /**
     * getDisplayName(Locale) returns the long standard-time name, even while daylight time is in
     * effect.
     */
    private String getTimezoneName() {
        return TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
    }

    /**
     * Subtracts the DST saving when it applies, so the yyyyMMddHHmmss text shows standard time.
     * For example, 14:30:00 summer time with a one-hour saving formats as 13:30:00.
     */
    private String formatSystemTime(Calendar calendar) {
        SimpleDateFormat simpleDateFormat;
        long currentTime = calendar.getTimeInMillis();
        TimeZone timeZone = calendar.getTimeZone();
        if (timeZone.inDaylightTime(calendar.getTime())) {
            int timeZoneDst = timeZone.getDSTSavings();
            currentTime = calendar.getTimeInMillis() - timeZoneDst;
        }
        simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        Date date = new Date(currentTime);
        return simpleDateFormat.format(date);
    }

    /**
     * Returns a value from the number array, not an index. It picks the row whose GMT string
     * matches the raw offset, or else a row matched by name tokens, or else keeps the current
     * tzMinute.
     */
    private int findTimezoneIndex(Context context) {
        int foundIndex = -1;
        String timezoneGmtValue;
        String[] timezoneGmtArray = context.getResources().getStringArray(R.array.m_timezonelist_gmt);
        String[] timezoneNameArray = context.getResources().getStringArray(R.array.m_timezonelist_name);
        int[] timezoneNumberArray = context.getResources().getIntArray(R.array.m_timezonelist_number);
        // The raw offset excludes DST. For example, -12600000 ms gives 3 hours and 210 % 60 = 30
        // minutes, so the key is "-0330".
        int timezoneOffset = TimeZone.getDefault().getRawOffset();
        int absOffset = Math.abs(timezoneOffset);
        timezoneGmtValue = String.format("%s%02d%02d",
                timezoneOffset < 0 ? "-" : "+",
                absOffset / 3600000,
                absOffset / 60000 % 60);

        for (int i = 0; i < timezoneGmtArray.length; i++) {
            if (timezoneGmtArray[i].equalsIgnoreCase(timezoneGmtValue)) {
                foundIndex = i;
                break;
            }
        }

        // In this fallback, a row matches if any non-empty comma-separated token is a substring of
        // the English display name. The break ends only the token loop, so the last matching row
        // wins.
        if (foundIndex == -1) {
            timezoneGmtValue = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
            for (int i = 0; i < timezoneNameArray.length; i++) {
                String[] timezoneNameTokens = timezoneNameArray[i].split(",");
                for (int j = 0; j < timezoneNameTokens.length; j++) {
                    if (timezoneNameTokens[j] != null && timezoneNameTokens[j].length() >= 1) {
                        if (timezoneGmtValue.indexOf(timezoneNameTokens[j]) > -1) {
                            foundIndex = i;
                            break;
                        }
                    }
                }
            }
        }

        return foundIndex == -1 ? datetime.tzMinute : timezoneNumberArray[foundIndex];
    }

    public int getTzMinute() {
        return datetime.tzMinute;
    }

    /**
     * Every field comes from one Calendar read, so all of them describe the same instant. The
     * daylightSaving argument only sets daylightEnable, and mode is set to 1 on every call.
     */
    public void updateDateTime(Context context, boolean daylightSaving) {

        datetime.mode = 1;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        datetime.systemTime = formatSystemTime(calendar);
        // findTimezoneIndex falls back to the current tzMinute, so a failed lookup keeps the
        // previous value.
        datetime.tzMinute = findTimezoneIndex(context);
        datetime.daylightEnable = daylightSaving ? 1 : 0;
        datetime.tzCity = getTimezoneName();

        datetime.year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, so January becomes 1. These fields keep wall-clock time
        // including DST, unlike systemTime.
        datetime.month = calendar.get(Calendar.MONTH) + 1;
        datetime.day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR_OF_DAY is the 24-hour field, ranging from 0 to 23.
        datetime.hour = calendar.get(Calendar.HOUR_OF_DAY);
        datetime.minute = calendar.get(Calendar.MINUTE);
        datetime.second = calendar.get(Calendar.SECOND);
    }

    public class StatusInfo {

        @SerializedName("systemtime")
        @Expose
        public String systemTime = "";
    }

    public class DateTimeInfo {

        @SerializedName("systemtime")
        @Expose
        public String systemTime = "";

        @SerializedName("mode")
        @Expose
        public int mode = 0;

        @SerializedName("tzminute")
        @Expose
        public int tzMinute = 0;

        @SerializedName("daylight.enable")
        @Expose
        public int daylightEnable = 0;

        @SerializedName("tzcity")
        @Expose
        public String tzCity = "";

        @SerializedName("year")
        @Expose
        public int year = 0;

        @SerializedName("month")
        @Expose
        public int month = 0;

        @SerializedName("day")
        @Expose
        public int day = 0;

        @SerializedName("hour")
        @Expose
        public int hour = 0;

        @SerializedName("minute")
        @Expose
        public int minute = 0;

        @SerializedName("second")
        @Expose
        public int second = 0;
    }
}
