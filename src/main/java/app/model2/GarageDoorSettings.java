/*
 * Gson model carrying the integer "garagedoor.control" inside a "feature" object, defaulting to 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GarageDoorSettings {

    @SerializedName("feature")
    @Expose
    public GarageDoorInfo feature = new GarageDoorInfo();

    public class GarageDoorInfo {

        @SerializedName("garagedoor.control")
        @Expose
        public int control = 0;

    }
}
