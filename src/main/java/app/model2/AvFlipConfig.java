/*
 * Wraps one flip value in an "av" object, so Gson writes it as {"av":{"common.flip":n}}, with n
 * starting at 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AvFlipConfig {
    @SerializedName("av")
    @Expose
    public AvFlipSection av = new AvFlipSection();

    public class AvFlipSection {
        @SerializedName("common.flip")
        @Expose
        public int flip = 0;
    }
}
