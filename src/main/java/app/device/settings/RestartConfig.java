/*
 * Gson model that writes a feature object holding a single upgrade value. Since the value starts
 * at 0, callers set it before sending.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sends only feature.upgrade, which starts the firmware upgrade (job 102); the field starts at 0.
 */
public class RestartConfig
{
    public class UpgradeFeature
    {
        @Expose @SerializedName("upgrade")
        public int upgrade = 0;
    }

    @Expose @SerializedName("feature")
    public UpgradeFeature feature = new UpgradeFeature();
}
