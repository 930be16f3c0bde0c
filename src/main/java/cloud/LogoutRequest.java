/*
 * Gson body holding only the provider type under cloud.
 */
package cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Logs the camera out of the provider of the given type (custom ID 105).
 */
public class LogoutRequest {

    @Expose
    @SerializedName("cloud")
    public Logout data = new Logout();

    public class Logout {
        @Expose
        @SerializedName("type")
        public int type = 0;
    }
}
