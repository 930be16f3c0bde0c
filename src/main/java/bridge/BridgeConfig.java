/*
 * Gson model of the bridge settings. With Gson set to require @Expose, only the marked fields take
 * part, and each JSON key comes from @SerializedName.
 */
package bridge;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.model.DeviceInfo;

/**
 * Smart bridge settings, held in AppState.bridgeConfig: the "smartbridge" section with the bridge's
 * enable flag, its sensor count and its sensors.
 */
public class BridgeConfig {

    @Expose
    @SerializedName("smartbridge")
    public SmartbridgeSection smartbridge = new SmartbridgeSection();

    public class SmartbridgeSection {
        @Expose
        @SerializedName("enable")
        public int enable = 0;

        /**
         * A separate stored count; nothing here ties it to the size of the device list.
         */
        @Expose
        @SerializedName("number")
        public int number = 0;

        /**
         * A newly built section starts with an empty list, not null.
         */
        @Expose
        @SerializedName("device")
        public List<DeviceInfo> device = new ArrayList<>();
    }
}
