/*
 * Gson holder for a device's "basic" identity fields and "network" addressing fields. Both groups
 * are created eagerly, so a new instance serializes complete objects. In the basic group, model
 * and cgiVersion start null while the other strings start empty, and every network string starts
 * null. The serializeNulls builders in JsonUtils write those null values as JSON null.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceConfig {

	/**
	 * Basic configuration.
	 */
	@Expose
	@SerializedName(value = "basic")
	public BasicConfig basic = new BasicConfig();

	/**
	 * Network configuration.
	 */
	@Expose
	@SerializedName(value = "network")
	public NetworkConfig network = new NetworkConfig();

	/**
	 * Basic configuration.
	 */
	public class BasicConfig {

		@Expose
		@SerializedName("model")
		public String model;

		@Expose
		@SerializedName("cgiversion")
		public String cgiVersion;

		@Expose
		@SerializedName("mac")
		public String mac = "";

		@Expose
		@SerializedName("name")
		public String name = "";

		@Expose
		@SerializedName("name.maxlen")
		public int nameMaxLen = 0;

		@Expose
		@SerializedName("password.maxlen")
		public int passwordMaxLen = 0;

		@Expose
		@SerializedName("fwversion")
		public String fwVersion = "";

		@Expose
		@SerializedName("protocolversion")
		public String protocolVersion = "";

		@Expose
		@SerializedName("produce.country.code")
		public int produceCountryCode = 0;

	}

	/**
	 * Same keys as DeviceState2.NetworkInfo2, but the strings here start null rather than empty.
	 */
	public class NetworkConfig {

		@Expose
		@SerializedName("http.port")
		public int httpPort = 0;

		@Expose
		@SerializedName("ip.type")
		public int ipType = 0;

		@Expose
		@SerializedName("ip.dhcp.ip")
		public String dhcpIp;

		@Expose
		@SerializedName("ip.static.ip")
		public String staticIp;

		@Expose
		@SerializedName("ip.static.netmask")
		public String staticNetmask;

		@Expose
		@SerializedName("ip.static.gateway")
		public String staticGateway;

		@Expose
		@SerializedName("ip.static.dns1")
		public String staticDns1;

	}

}
