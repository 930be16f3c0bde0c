/*
 * Carries only the "ir.ctrl" value in a "feature" object, the same key that DeviceStateModel's
 * feature section holds; it starts at 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IrControlConfig {

    @SerializedName("feature")
    @Expose
    public IrFeatureSection feature = new IrFeatureSection();

    public class IrFeatureSection {
        @SerializedName("ir.ctrl")
        @Expose
        public int irCtrl = 0;
    }
}
