/*
 * Gson holder for an upgrade status document: an upgrade status int that starts at 0, plus
 * firmware version and release note URL strings that start null.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeResponse {
	
	public final int readonlyZero = 0;
	public final int readonlyOne = 1;
	public final int readonlyThree = 3;
	public final int readonlySix = 6;
	public final int readonlySeven = 7;

	@Expose
	@SerializedName("status")
	public UpgradeStatus status = new UpgradeStatus();
	
	/**
	 * Upgrade status.
	 */
	public class UpgradeStatus {
		@Expose
		@SerializedName("upgrade.status")
		public int upgradeStatus = 0;
		
		@Expose
		@SerializedName("upgrade.fwversion")
		public String fwVersion;
		
		@Expose
		@SerializedName("upgrade.releasenote.url")
		public String releaseNoteUrl;
		
	}
}
