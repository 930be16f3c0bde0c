/*
 * Gson shape for bridge sensor data: one nested section whose only content is the sensor list.
 */
package bridge;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.model.DeviceInfo;

/**
 * Smart bridge sensor data, held in AppState.bridgeInfo: the sensors a sensor page sends, under
 * "smartbridge" "device".
 */
public class BridgeInfo {

    @Expose
    @SerializedName("smartbridge")
    public SensorSection smartbridge = new SensorSection();

    public class SensorSection {
        @Expose
        @SerializedName("device")
        public List<DeviceInfo> device = new ArrayList<>();
    }
}
