/*
 * Gson model putting an "upgrade" string in a "feature" object. Unlike most of these models, it
 * defaults to null, which Gson omits by default.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeSettings {

    @SerializedName("feature")
    @Expose
    public UpgradeInfo feature = new UpgradeInfo();

    public class UpgradeInfo {
        @SerializedName("upgrade")
        @Expose
        public String upgrade = null;
    }
}
