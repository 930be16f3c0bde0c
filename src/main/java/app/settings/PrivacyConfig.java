/*
 * Gson-mapped object with a "pair" block carrying the select number and a "feature" block carrying
 * only the privacy.enable integer, both created by field initializers.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrivacyConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("feature")
    public PrivacyFeature feature = new PrivacyFeature();

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

public class PrivacyFeature {
@Expose
@SerializedName("privacy.enable")
public int privacyEnable = 0;

}

}
