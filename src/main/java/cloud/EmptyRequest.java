/*
 * A request body whose defaults already are the reset values, so a freshly built instance can be
 * sent as it is. It carries no cycle.day key.
 */
package cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The reset after a logout (custom ID 100): the values the page clears in its own copy on the
 * reply, set on the camera's "cloud" section (no provider, status, path, storage, cycle or notify).
 */
public class EmptyRequest {

    @Expose
    @SerializedName("cloud")
    public Reset data = new Reset();

    public class Reset {
        /**
         * Same keys and defaults as the matching fields of CloudSettings.Config.
         */
        @Expose @SerializedName("type") public int type = -1;
        @Expose @SerializedName("status") public int status = 0;
        @Expose @SerializedName("path") public String path = "";
        @Expose @SerializedName("enable") public int storage = 0;
        @Expose @SerializedName("cycle.enable") public int cycle = 0;
        @Expose @SerializedName("notify.enable") public int notify = 0;
    }
}
