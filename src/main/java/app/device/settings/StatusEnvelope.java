/*
 * Gson data model for a firmware upgrade status under "status": an int status code, the upgrade
 * firmware version and a release note URL string, with the strings starting empty. The same keys
 * appear in DeviceConfig.StatusInfo.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusEnvelope
{
    public class UpgradeStatus
    {
        @Expose @SerializedName("upgrade.status")
        public int upgradeStatus = 0;

        @Expose @SerializedName("upgrade.fwversion")
        public String upgradeFirmwareVersion = "";

        @Expose @SerializedName("upgrade.releasenote.url")
        public String upgradeReleaseNoteUrl = "";
    }

    @Expose @SerializedName("status")
    public UpgradeStatus status = new UpgradeStatus();
}
