/*
 * Carries only the "privacy.enable" value in a "feature" object, the same key that
 * DeviceStateModel's feature section holds; it starts at 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrivacyConfig {

    @SerializedName("feature")
    @Expose
    public PrivacyFeatureSection feature = new PrivacyFeatureSection();

    public class PrivacyFeatureSection {
        @SerializedName("privacy.enable")
        @Expose
        public int privacyEnable = 0;
    }
}
