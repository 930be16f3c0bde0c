/*
 * Carries a "reboot" string in a "feature" object. Its value starts as null, while every other
 * field in these Config classes starts non-null.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RebootConfig {

    @SerializedName("feature")
    @Expose
    public RebootFeatureSection feature = new RebootFeatureSection();

    public class RebootFeatureSection {

        @SerializedName("reboot")
        @Expose
        public String reboot = null;
    }
}
