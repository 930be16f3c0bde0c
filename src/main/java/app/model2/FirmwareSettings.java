/*
 * Gson model for firmware upgrade state under "status": an integer status plus strings for the
 * firmware version and a release-note URL, defaulting to 0 or empty.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FirmwareSettings {

    @SerializedName("status")
    @Expose
    public FirmwareStatus status = new FirmwareStatus();

    public class FirmwareStatus {

        @SerializedName("upgrade.status")
        @Expose
        public int upgradeStatus = 0;

        @SerializedName("upgrade.fwversion")
        @Expose
        public String fwVersion = "";

        @SerializedName("upgrade.releasenote.url")
        @Expose
        public String releaseNoteUrl = "";
    }
}
