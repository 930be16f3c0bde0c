/*
 * Gson model with two top-level objects: status holds only systemtime, and datetime holds the
 * daylight flag, time zone minutes, city and a systemtime stamp. buildSignature only formats the
 * phone's clock. Copying the result into a field is left to the caller.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daylight-saving body (job 4) under datetime; read back, status.systemtime is the device clock
 * (job 55).
 */
public class DaylightRequest
{
    public class SystemTime
    {
        @Expose @SerializedName("systemtime")
        public String value;
    }

    public class DaylightSettings
    {
        @Expose @SerializedName("daylight.enable")
        public int status = 0;
        /**
         * The Java names differ from the keys: primaryMode carries tzminute, secondaryMode carries
         * tzcity and signature carries systemtime.
         */
        @Expose @SerializedName("tzminute")
        public int primaryMode = 0;
        @Expose @SerializedName("tzcity")
        public String secondaryMode = "";
        @Expose @SerializedName("systemtime")
        public String signature = "";
    }

    @Expose @SerializedName("status")
    public SystemTime daylight = new SystemTime();
    @Expose @SerializedName("datetime")
    public DaylightSettings body = new DaylightSettings();

    /**
     * The phone's current time as yyyyMMddHHmmss, the systemtime form DateTimeRequest sends.
     */
    public String buildSignature()
    {
        // Locale.ENGLISH keeps the digits ASCII whatever the phone's locale is. The phone's
        // default time zone decides the hour.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
    }
}
