/*
 * Gson holder for a single "wifi.settings.result" int under "network". It starts at -1 rather than
 * 0.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WifiSettingsResponse {

	@Expose
	@SerializedName(value = "network")
	public WifiSettingsResult network = new WifiSettingsResult();

	public class WifiSettingsResult {
		@Expose
		@SerializedName(value = "wifi.settings.result")
		public int wifiSettingsResult = -1;
	}
}
