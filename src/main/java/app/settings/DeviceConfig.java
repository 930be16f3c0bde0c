/*
 * Gson-mapped snapshot of a device's whole configuration, split into nine blocks (storage, pair,
 * properties, status, basic, events, feature, datetime, av), each a nested class whose fields name
 * their JSON key through @SerializedName. Dotted names such as "sd.pn.enable" are single flat keys
 * inside their block, not nested paths, because Gson uses the annotated name literally. Field
 * initializers create every block, so a new instance has no null block, with strings empty and
 * numbers at 0.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceConfig {

    @Expose
    @SerializedName("storage")
    public StorageConfig storage = new StorageConfig();

    @Expose
    @SerializedName("pair")
    public PairConfig pair = new PairConfig();

    @Expose
    @SerializedName("properties")
    public PropertiesConfig properties = new PropertiesConfig();

    @Expose
    @SerializedName("status")
    public StatusConfig status = new StatusConfig();

    @Expose
    @SerializedName("basic")
    public BasicConfig basic = new BasicConfig();

    @Expose
    @SerializedName("events")
    public EventsConfig events = new EventsConfig();

    @Expose
    @SerializedName("feature")
    public FeatureConfig feature = new FeatureConfig();

    @Expose
    @SerializedName("datetime")
    public DatetimeConfig datetime = new DatetimeConfig();

    @Expose
    @SerializedName("av")
    public AvConfig av = new AvConfig();

    /**
     * name.maxlen and password.maxlen are plain numbers stored beside name and password; nothing
     * in this class checks a string's length against them.
     */
    public class BasicConfig {
        @Expose
        @SerializedName("mac")
        public String mac = "";

        @Expose
        @SerializedName("name")
        public String name = "";

        @Expose
        @SerializedName("name.maxlen")
        public int nameMaxLen = 0;

        @Expose
        @SerializedName("password")
        public String password = "";

        @Expose
        @SerializedName("password.maxlen")
        public int passwordMaxLen = 0;

        @Expose
        @SerializedName("model")
        public String model = "";

        @Expose
        @SerializedName("protocolversion")
        public String protocolVersion = "";

        @Expose
        @SerializedName("fwversion")
        public String firmwareVersion = "";

    }

    /**
     * Joins common.alight, which AlightConfig also carries alone, with the prof.mjpeg.1.framerate
     * integer.
     */
    public class AvConfig {
        @Expose
        @SerializedName("common.alight")
        public int alight = 0;
        @Expose
        @SerializedName("prof.mjpeg.1.framerate")
        public int frameRate = 0;

    }

    public class PropertiesConfig {
        @Expose
        @SerializedName("support.dropbox.v2")
        public int supportDropboxV2 = 0;

    }

    /**
     * Inside DeviceConfig this simple name means this nested class, not the top-level
     * app.settings.EventsConfig, because a member class shadows the package type. The flags are
     * ints, so any value the device sends passes through unchanged.
     */
    public class EventsConfig {
        @Expose
        @SerializedName("sd.enable")
        public int sdEnable = 0;
        @Expose
        @SerializedName("sd.pn.enable")
        public int sdPnEnable = 0;
        @Expose
        @SerializedName("sd.sensitivity.level")
        public int sdSensitivityLevel = 0;
        @Expose
        @SerializedName("reconnect.push")
        public int reconnectPush = 0;
        @Expose
        @SerializedName("battery.low.pn.enable")
        public int batteryLowPnEnable = 0;
        @Expose
        @SerializedName("push.enable")
        public int pushEnable = 0;

    }

    /**
     * Reads "select.number" under "pair", while StatusConfig reads "pair.select.number" under
     * "status"; Gson fills the two fields independently.
     */
    public class PairConfig {
        @Expose
        @SerializedName("select.number")
        public int selectNumber = 0;

    }

    /**
     * Holds the tzminute and daylight.enable integers beside the tzcity string; nothing here
     * derives one from another.
     */
    public class DatetimeConfig {
        @Expose
        @SerializedName("tzminute")
        public int tzMinute = 0;
        @Expose
        @SerializedName("daylight.enable")
        public int daylightEnable = 0;
        @Expose
        @SerializedName("tzcity")
        public String tzCity = "";

    }

    public class StorageConfig {
        @Expose
        @SerializedName("smtp.notify.enable")
        public int smtpNotifyEnable = 0;

    }

    /**
     * ir.ctrl and privacy.enable also appear in IrConfig and PrivacyConfig, each carried alone
     * next to a pair block.
     */
    public class FeatureConfig {
        @Expose
        @SerializedName("ir.ctrl")
        public int irCtrl = 0;
        @Expose
        @SerializedName("led.enable")
        public int ledEnable = 0;
        @Expose
        @SerializedName("privacy.enable")
        public int privacyEnable = 0;

    }

    /**
     * systemTime keeps the raw string from the JSON, with no parsing into a time type.
     */
    public class StatusConfig {
        @Expose
        @SerializedName("pair.select.number")
        public int pairSelectNumber = 0;
        @Expose
        @SerializedName("online.number")
        public int onlineNumber = 0;
        @Expose
        @SerializedName("systemtime")
        public String systemTime = "";
        @Expose
        @SerializedName("upgrade.status")
        public int upgradeStatus = 0;

    }

}
