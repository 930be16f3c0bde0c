/*
 * Gson model for getEventFile's arguments. The fields are written under the keys devid, id and
 * path; @Expose matters only when Gson excludes unexposed fields.
 */
package data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Argument of getEventFile: the device, the custom id that the reply echoes (1000 and up for
 * thumbnails) and the file path.
 */
public class EventFileRequest {

    @SerializedName("devid")
    @Expose
    public String deviceId;

    @SerializedName("id")
    @Expose
    public int customId;

    @SerializedName("path")
    @Expose
    public String path;

    public EventFileRequest(String deviceId, int customId, String path) {
        this.deviceId = deviceId;
        this.customId = customId;
        this.path = path;
    }

}
