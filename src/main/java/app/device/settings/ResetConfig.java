/*
 * Gson data model wrapping the int "reset" value in a "feature" section, starting at 0.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetConfig
{
    public class ResetFeature
    {
        @Expose @SerializedName("reset")
        public int reset = 0;
    }

    @Expose @SerializedName("feature")
    public ResetFeature feature = new ResetFeature();
}
