/*
 * Models a device's full state as one JSON object with nine sections. Each section is a
 * Gson-mapped inner class under its own key, such as "basic" or "events". A field initializer
 * creates every section, and the section fields carry defaults, so a new model already serializes
 * every key. Dotted names like "support.ptz" are flat keys inside a section, not deeper nesting.
 * The smaller Config classes in this package reuse the same section names and keys to carry one or
 * a few settings each.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.model.DeviceInfo;
import app.model.SelectionItem;

public class DeviceStateModel {

    @SerializedName("properties")
    @Expose
    public DevicePropertiesSection properties = new DevicePropertiesSection();

    @SerializedName("status")
    @Expose
    public DeviceStatusSection status = new DeviceStatusSection();

    @SerializedName("basic")
    @Expose
    public DeviceBasicSection basic = new DeviceBasicSection();

    @SerializedName("events")
    @Expose
    public DeviceEventsSection events = new DeviceEventsSection();

    @SerializedName("av")
    @Expose
    public DeviceAvSection av = new DeviceAvSection();

    @SerializedName("network")
    @Expose
    public DeviceNetworkSection network = new DeviceNetworkSection();

    @SerializedName("feature")
    @Expose
    public DeviceFeatureSection feature = new DeviceFeatureSection();

    @SerializedName("datetime")
    @Expose
    public DeviceDatetimeSection datetime = new DeviceDatetimeSection();

    @SerializedName("smartbridge")
    @Expose
    public DeviceSmartbridgeSection smartbridge = new DeviceSmartbridgeSection();

    /**
     * Support flags, each stored as an int that starts at 0.
     */
    public class DevicePropertiesSection {
        @SerializedName("support.ptz")
        @Expose
        public int supportPtz = 0;

        @SerializedName("support.dropbox.v2")
        @Expose
        public int supportDropboxV2 = 0;
    }

    /**
     * Status values read from the device. onlineNumber has no initializer, so it takes Java's int
     * default of 0, the same value its neighbours start at.
     */
    public class DeviceStatusSection {
        @SerializedName("online.number")
        @Expose
        public int onlineNumber;

        /**
         * The same "systemtime" key also appears in the datetime section. The two are separate
         * fields, and this class does not keep them in step.
         */
        @SerializedName("systemtime")
        @Expose
        public String systemTime = "";

        @SerializedName("temperature")
        @Expose
        public int temperature = 0;

        @SerializedName("moisture")
        @Expose
        public int moisture = 0;

        @SerializedName("upgrade.status")
        @Expose
        public int upgradeStatus = 0;
    }

    /**
     * Identity and credential fields. The string fields start as empty strings rather than null,
     * so they serialize as "" until set.
     */
    public class DeviceBasicSection {
        @SerializedName("mac")
        @Expose
        public String mac = "";

        @SerializedName("name")
        @Expose
        public String name = "";

        @SerializedName("name.maxlen")
        @Expose
        public int nameMaxLen = 0;

        @SerializedName("password")
        @Expose
        public String password = "";

        @SerializedName("password.maxlen")
        @Expose
        public int passwordMaxLen = 0;

        @SerializedName("model")
        @Expose
        public String model = "";

        @SerializedName("protocolversion")
        @Expose
        public String protocolVersion = "";

        @SerializedName("fwversion")
        @Expose
        public String fwVersion = "";
    }

    /**
     * Event switches, push flags and music playback state. Several of these keys are reused alone
     * or in small groups by MdEventConfig, PushEventConfig, MusicStateConfig and MusicEventConfig.
     */
    public class DeviceEventsSection {
        @SerializedName("temperature.unit")
        @Expose
        public int temperatureUnit = 0;

        @SerializedName("pir.enable")
        @Expose
        public int pirEnable = 0;

        @SerializedName("pir.pn.enable")
        @Expose
        public int pirPnEnable = 0;

        @SerializedName("pir.sensitivity.level")
        @Expose
        public int pirSensitivityLevel = 0;

        @SerializedName("md.enable")
        @Expose
        public int mdEnable = 0;

        @SerializedName("md.pn.enable")
        @Expose
        public int mdPnEnable = 0;

        @SerializedName("sd.enable")
        @Expose
        public int sdEnable = 0;

        @SerializedName("sd.pn.enable")
        @Expose
        public int sdPnEnable = 0;

        @SerializedName("sd.level")
        @Expose
        public int sdLevel = 0;

        @SerializedName("sd.sensitivity.level")
        @Expose
        public int sdSensitivityLevel = 0;

        @SerializedName("reconnect.push")
        @Expose
        public int reconnectPush = 0;

        @SerializedName("battery.low.pn.enable")
        @Expose
        public int batteryLowPnEnable = 0;

        @SerializedName("temperature.pn.enable")
        @Expose
        public int temperaturePnEnable = 0;

        @SerializedName("moisture.pn.enable")
        @Expose
        public int moisturePnEnable = 0;

        @SerializedName("push.enable")
        @Expose
        public int pushEnable = 0;

        @SerializedName("music.mode")
        @Expose
        public int musicMode = 0;

        @SerializedName("music.countdown")
        @Expose
        public int musicCountdown = 0;

        @SerializedName("music.countdown.opt")
        @Expose
        public String musicCountdownOpt = "";

        @SerializedName("music.state")
        @Expose
        public int musicState = 0;

        @SerializedName("music.list")
        @Expose
        public List<SelectionItem> musicList;

        /**
         * Seeds musicList with one default SelectionItem, so a fresh model serializes a
         * one-element list rather than an empty array or null. The list is a mutable ArrayList.
         */
        DeviceEventsSection() {
            SelectionItem selection = new SelectionItem();
            musicList = new ArrayList<SelectionItem>();
            musicList.add(selection);
        }
    }

    /**
     * dewrapStream2 starts at -1 while flip starts at 0, so a fresh model sends -1 for
     * "dewrap.stream2".
     */
    public class DeviceAvSection {
        @SerializedName("common.flip")
        @Expose
        public int flip = 0;

        @SerializedName("dewrap.stream2")
        @Expose
        public int dewrapStream2 = -1;
    }

    public class DeviceNetworkSection {
        @SerializedName("wifi.ssid")
        @Expose
        public String wifiSsid = "";
    }

    /**
     * Feature toggles plus the USB power schedule. UsbScheduleConfig and UsbScheduleEnableConfig
     * carry the schedule's enable flag and data string on their own.
     */
    public class DeviceFeatureSection {
        @SerializedName("ir.ctrl")
        @Expose
        public int irCtrl = 0;

        @SerializedName("led.enable")
        @Expose
        public int ledEnable = 0;

        @SerializedName("garagedoor.type")
        @Expose
        public int garagedoorType = 0;

        @SerializedName("usb.power.switch")
        @Expose
        public int usbPowerSwitch = 0;

        @SerializedName("usb.power.switch.schedule.enable")
        @Expose
        public int usbPowerScheduleEnable = 0;

        @SerializedName("usb.power.switch.schedule.data")
        @Expose
        public String usbPowerScheduleData = "";

        @SerializedName("privacy.enable")
        @Expose
        public int privacyEnable = 0;

        @SerializedName("smartbridge.plugin")
        @Expose
        public int smartbridgePlugin = 0;
    }

    public class DeviceDatetimeSection {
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
    }

    /**
     * The number field is a separate int and is not derived from the size of the device list.
     */
    public class DeviceSmartbridgeSection {
        @SerializedName("enable")
        @Expose
        public int enable = 0;

        @SerializedName("number")
        @Expose
        public int number = 0;

        @SerializedName("device")
        @Expose
        public List<DeviceInfo> device;

        /**
         * Seeds the device list with one default DeviceInfo, so a fresh model serializes a
         * one-element list, as the events section does for musicList.
         */
        DeviceSmartbridgeSection() {
            DeviceInfo deviceInfo = new DeviceInfo();
            device = new ArrayList<>();
            device.add(deviceInfo);
        }
    }
}
