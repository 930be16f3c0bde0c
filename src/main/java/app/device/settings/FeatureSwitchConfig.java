/*
 * Gson data model wrapping the int "power.switch" value in a "feature" section, starting at 0.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeatureSwitchConfig
{
    public class FeatureSwitch
    {
        @Expose @SerializedName("power.switch")
        public int powerSwitch = 0;
    }

    @Expose @SerializedName("feature")
    public FeatureSwitch feature = new FeatureSwitch();
}
