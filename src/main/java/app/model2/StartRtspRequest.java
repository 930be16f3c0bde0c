/*
 * Gson model for starting an RTSP stream, written under the keys devid, port and path. The
 * constructor stores each value as given and does not check the port's range.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Argument of startRTSP: the device, its RTSP port and the stream path.
 */
public class StartRtspRequest {

    @SerializedName("devid")
    @Expose
    public String deviceId;

    @SerializedName("port")
    @Expose
    public int port;

    @SerializedName("path")
    @Expose
    public String path;

    public StartRtspRequest(String deviceId, int port, String path) {
        this.deviceId = deviceId;
        this.port = port;
        this.path = path;
    }

}
