/*
 * Gson shape that reads the single cloud status value, which stays 0 until a reply is parsed in.
 */
package cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The cloud storage status the page polls (custom ID 103).
 */
public class StorageStatus {

    @Expose
    @SerializedName("cloud")
    public Status data = new Status();

    public class Status {
        @Expose
        @SerializedName("status")
        public int status = 0;
    }
}
