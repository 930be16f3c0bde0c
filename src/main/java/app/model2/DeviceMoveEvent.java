/*
 * Pairs a device id with an integer move value, which Gson maps to "devid" and "move". The
 * constructor sets both fields.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceMoveEvent {

    @SerializedName("devid")
    @Expose
    public String deviceId;

    @SerializedName("move")
    @Expose
    public int move;

    public DeviceMoveEvent(String deviceId, int move) {
        this.deviceId = deviceId;
        this.move = move;
    }
}
