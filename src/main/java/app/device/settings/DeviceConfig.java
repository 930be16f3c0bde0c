/*
 * Gson data model for a device info JSON object with "status", "basic", "datetime" and "feature"
 * sections. Each section is an inner class created with the outer object, so none starts null. The
 * "tzminute", "tzcity" and "daylight.enable" keys match those DateTimeRequest writes.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceConfig
{
    public class StatusInfo
    {
        /**
         * Starts null, unlike the empty-string fields beside it.
         */
        @Expose @SerializedName("systemtime")
        public String systemTime;
        @Expose @SerializedName("upgrade.status")
        public int upgradeStatus = 0;

        @Expose @SerializedName("upgrade.fwversion")
        public String upgradeFirmwareVersion = "";

        @Expose @SerializedName("upgrade.releasenote.url")
        public String upgradeReleaseNoteUrl = "";
    }

    public class BasicInfo
    {
        @Expose @SerializedName("fwversion")
        public String firmwareVersion = "";
    }

    public class DateTimeInfo
    {
        @Expose @SerializedName("tzminute")
        public int tzMinute = 0;

        @Expose @SerializedName("tzcity")
        public String tzCity = "";

        /**
         * 00 is an octal literal with the value 0.
         */
        @Expose @SerializedName("daylight.enable")
        public int daylightEnable = 00;
    }

    public class FeatureInfo
    {
        /**
         * Starts null, while the enable flag starts at 0.
         */
        @Expose @SerializedName("nightlight.color")
        public String nightlightColor;

        @Expose @SerializedName("nightlight.enable")
        public int nightlightEnable = 0;
    }

    @Expose @SerializedName("status")
    public StatusInfo status = new StatusInfo();
    @Expose @SerializedName("basic")
    public BasicInfo basic = new BasicInfo();
    @Expose @SerializedName("datetime")
    public DateTimeInfo datetime = new DateTimeInfo();
    @Expose @SerializedName("feature")
    public FeatureInfo feature = new FeatureInfo();
}
