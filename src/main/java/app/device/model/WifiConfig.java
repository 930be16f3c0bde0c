/*
 * Gson holder for WiFi and IP settings under "network": mode, SSID, BSSID, channel, auth and
 * encryption, WPA and WEP keys, and static addressing. The readonly constants are plain finals
 * without @Expose, so they stay out of the JSON. readonlySixtyFour also seeds the WEP key length.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * WiFi configuration.
 */
public class WifiConfig {

    public final int readonlyZero = 0;
    public final int readonlyOne = 1;
    public final int readonlySixtyFour = 64;
    public final int readonlyOneTwentyEight = 128;

    @Expose
    @SerializedName(value = "network")
    public WifiSettings network = new WifiSettings();

    /**
     * WiFi settings.
     */
    public class WifiSettings {
        /**
         * wifi.check and the WEP key index start at 1, the WEP key length starts at 64, and the
         * remaining ints start at 0.
         */
        @Expose
        @SerializedName(value = "wifi.check")
        public int wifiCheck = 1;

        @Expose
        @SerializedName(value = "wifi.mode")
        public String wifiMode = "";

        @Expose
        @SerializedName(value = "wifi.ssid")
        public String wifiSsid = "";

        @Expose
        @SerializedName(value = "wifi.bssid")
        public String wifiBssid = "";

        @Expose
        @SerializedName(value = "wifi.channel")
        public int wifiChannel = 0;

        @Expose
        @SerializedName(value = "wifi.auth")
        public String wifiAuth = "";

        @Expose
        @SerializedName(value = "wifi.encryption")
        public String wifiEncryption = "";

        @Expose
        @SerializedName(value = "wifi.wpakey")
        public String wifiWpaKey = "";

        @Expose
        @SerializedName(value = "wifi.wepkeyIndex")
        public int wifiWepKeyIndex = 1;

        /**
         * The constants are declared before network, so they are already set when WifiSettings is
         * created. This is why the WEP key length below starts at 64.
         */
        @Expose
        @SerializedName(value = "wifi.wepkeyformat")
        public int wifiWepKeyFormat = 0;

        // WEP key length
        @Expose
        @SerializedName(value = "wifi.wepkeylength")
        public int wifiWepKeyLength = readonlySixtyFour;

        @Expose
        @SerializedName(value = "wifi.wepkey1")
        public String wifiWepKey1 = "";

        @Expose
        @SerializedName(value = "wifi.wepkey2")
        public String wifiWepKey2 = "";

        @Expose
        @SerializedName(value = "wifi.wepkey3")
        public String wifiWepKey3 = "";

        @Expose
        @SerializedName(value = "wifi.wepkey4")
        public String wifiWepKey4 = "";

        /**
         * The wifi strings above start empty, but the static IP strings below start null and are
         * written as JSON null by the serializeNulls builders.
         */
        @Expose
        @SerializedName(value = "ip.type")
        public int ipType = 0;

        @Expose
        @SerializedName(value = "ip.static.ip")
        public String staticIp;

        @Expose
        @SerializedName(value = "ip.static.netmask")
        public String staticNetmask;

        @Expose
        @SerializedName(value = "ip.static.gateway")
        public String staticGateway;

        @Expose
        @SerializedName(value = "ip.static.dns1")
        public String staticDns1;
    }
}
