/*
 * Gson model that nests a single "name" string under the JSON key "basic"; a new instance carries
 * an empty name.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BasicSettings {

    @SerializedName("basic")
    @Expose
    public BasicInfo basic = new BasicInfo();

    public class BasicInfo {

        @SerializedName("name")
        @Expose
        public String name = "";

    }
}
