/*
 * Gson model of a Wi-Fi survey reply shaped as {"network":{"wifi.survey":[...]}}, where each array
 * element maps to one WifiSurveyEntry describing an access point's name, addresses, channel,
 * signal and security settings.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NetworkSurveyResponse {
	
	@Expose
    @SerializedName("network")
	public NetworkSection network = new NetworkSection();
	
	public class NetworkSection {
		/**
		 * The dotted name is one literal JSON key, not a nested path; the list starts empty rather
		 * than null.
		 */
		@Expose
        @SerializedName("wifi.survey")
		public List<WifiSurveyEntry> wifiSurvey = new ArrayList<>();
	}
	
	public class WifiSurveyEntry {
		@Expose
        @SerializedName("ssid")
		public String ssid;
		
		@Expose
        @SerializedName("bssid")
		public String bssid;
		
		@Expose
        @SerializedName("mac")
		public String mac;
		
		@Expose
        @SerializedName("channel")
		public int channel;

		@Expose
        @SerializedName("signal")
		public int signal;
		
		@Expose
        @SerializedName("mode")
		public String mode;
		
		@Expose
        @SerializedName("encryption")
		public String encryption;
		
		@Expose
        @SerializedName("auth")
		public String auth;
	}

}
