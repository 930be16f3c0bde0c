/*
 * Gson model carrying "garagedoor.toggle" under the same "feature" key that GarageDoorSettings
 * uses for "garagedoor.control"; it defaults to 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GarageDoorToggleSettings {

    @SerializedName("feature")
    @Expose
    public GarageDoorToggleInfo feature = new GarageDoorToggleInfo();

    public class GarageDoorToggleInfo {
        @SerializedName("garagedoor.toggle")
        @Expose
        public int toggle = 0;
    }
}
