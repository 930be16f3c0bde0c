/*
 * Carries only the "led.enable" value in a "feature" object, the same key that DeviceStateModel's
 * feature section holds; it starts at 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LedConfig {
    @SerializedName("feature")
    @Expose
    public LedFeatureSection feature = new LedFeatureSection();

    public class LedFeatureSection {
        @SerializedName("led.enable")
        @Expose
        public int ledEnable = 0;
    }
}
