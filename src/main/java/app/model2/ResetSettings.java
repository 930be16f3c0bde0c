/*
 * Gson model carrying the integer "reset" inside a "feature" object, defaulting to 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetSettings {
    @SerializedName("feature")
    @Expose
    public FeatureInfo feature = new FeatureInfo();

    public class FeatureInfo{
        @SerializedName("reset")
        @Expose
        public int reset = 0;

    }

}
