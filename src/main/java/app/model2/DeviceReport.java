/*
 * Maps a device report whose "tunnel" member is a nested DeviceInfo2 object, alongside string ids
 * and two integer event codes.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.model.DeviceInfo2;

public class DeviceReport {
    @SerializedName("duid")
    @Expose
    public String deviceUid;

    @SerializedName("subno")
    @Expose
    public String subNumber;

    @SerializedName("tunnel")
    @Expose
    public DeviceInfo2 tunnel;

    /**
     * Both event codes start at -1, and that value stays when the parsed JSON has no matching key.
     */
    @SerializedName("event")
    @Expose
    public int event = -1;

    @SerializedName("clickevent")
    @Expose
    public int clickEvent = -1;
}
