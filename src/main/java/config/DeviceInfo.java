/*
 * Holds a device's uid and type for Gson under the keys "uid" and "type"; both stay -1 until their
 * setters run.
 */
package config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    @Expose
    @SerializedName("uid")
    private int uid = -1;

    @Expose
    @SerializedName("type")
    private int type = -1;

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

}
