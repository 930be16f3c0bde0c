/*
 * Gson data model with one "basic" section holding the "name" string, which starts empty rather
 * than null.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NameConfig
{
    public class BasicName
    {
        @Expose @SerializedName("name")
        public String name = "";
    }

    @Expose @SerializedName("basic")
    public BasicName basic = new BasicName();
}
