/*
 * Gson holder for a device status document in five groups: status, basic, network, datetime and
 * events. Each group is created eagerly, so a new instance serializes complete objects. In a
 * freshly built instance every string starts empty rather than null. Every int starts at 0 except
 * tzMinute, which starts at 1. Values parsed from JSON can still replace these defaults, including
 * with null.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device status.
 */
public class DeviceState2 {

	/**
	 * Basic status.
	 */
	@Expose
	@SerializedName(value = "status")
	public StatusInfo status = new StatusInfo();

	/**
	 * Basic device information.
	 */
	@Expose
	@SerializedName(value = "basic")
	public BasicInfo basic = new BasicInfo();

	/**
	 * Device network settings.
	 */
	@Expose
	@SerializedName(value = "network")
	public NetworkInfo2 network = new NetworkInfo2();

	@Expose
	@SerializedName(value = "datetime")
	public DateTimeInfo datetime = new DateTimeInfo();

	@Expose
	@SerializedName(value = "events")
	public EventInfo events = new EventInfo();

	/**
	 * Basic status information.
	 */
	public class StatusInfo {
		@Expose
		@SerializedName("online.number")
		public int onlineNumber = 0;

		@Expose
		@SerializedName("systemtime")
		public String systemTime = "";

		/**
		 * Power switch.
		 */
		@Expose
		@SerializedName("power.switch")
		public int powerSwitch = 0;

		@Expose
		@SerializedName("power.nexttoggle")
		public int powerNextToggle = 0;

		@Expose
		@SerializedName("temperature")
		public int temperature = 0;

		@Expose
		@SerializedName("moisture")
		public int moisture = 0;

		/**
		 * The pair count is followed by exactly four fixed type slots with no list, so only pairs
		 * one through four have a field.
		 */
		@Expose
		@SerializedName("pair.number")
		public int pairNumber = 0;

		/**
		 * Type of pair 1.
		 */
		@Expose
		@SerializedName("pair1.type")
		public int pair1Type = 0;

		@Expose
		@SerializedName("pair2.type")
		public int pair2Type = 0;

		@Expose
		@SerializedName("pair3.type")
		public int pair3Type = 0;

		@Expose
		@SerializedName("pair4.type")
		public int pair4Type = 0;
	}

	/**
	 * Basic device information.
	 */
	public class BasicInfo {

		/**
		 * These keys repeat DeviceConfig.BasicConfig, which leaves model and cgiversion null,
		 * whereas here model and cgiVersion start as empty strings.
		 */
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
		@SerializedName("usergroup")
		public int usergroup = 0;

		@Expose
		@SerializedName("cloud.enable")
		public int cloudEnable = 0;

		@Expose
		@SerializedName("model")
		public String model = "";

		@Expose
		@SerializedName("model.id")
		public int modelId = 0;

		@Expose
		@SerializedName("cgiversion")
		public String cgiVersion = "";

		@Expose
		@SerializedName("fwversion")
		public String fwVersion = "";

		@Expose
		@SerializedName("protocolversion")
		public String protocolVersion = "";

		@Expose
		@SerializedName("produce.country.code")
		public int produceCountryCode = 0;

		@Expose
		@SerializedName("pnv")
		public int pnv = 0;

	}

	/**
	 * Same keys as DeviceConfig.NetworkConfig, but each string here starts empty instead of null,
	 * so reading a new instance yields "" rather than null.
	 */
	public class NetworkInfo2 {

		@Expose
		@SerializedName("http.port")
		public int httpPort = 0;

		@Expose
		@SerializedName("ip.type")
		public int ipType = 0;

		@Expose
		@SerializedName("ip.dhcp.ip")
		public String dhcpIp = "";

		@Expose
		@SerializedName("ip.static.ip")
		public String staticIp = "";

		@Expose
		@SerializedName("ip.static.netmask")
		public String staticNetmask = "";

		@Expose
		@SerializedName("ip.static.gateway")
		public String staticGateway = "";

		@Expose
		@SerializedName("ip.static.dns1")
		public String staticDns1 = "";

	}

	public class DateTimeInfo {

		/**
		 * The only int in this class that starts at 1 instead of 0.
		 */
		@Expose
		@SerializedName("tzminute")
		public int tzMinute = 1;

		/**
		 * Day light saving.
		 */
		@Expose
		@SerializedName("daylight.enable")
		public int daylightEnable = 0;

	}

	/**
	 * The three event flags are plain ints starting at 0, kept under the "events" key alongside
	 * the status groups.
	 */
	public class EventInfo {

		/**
		 * Temperature alarm enabling switch.
		 */
		@Expose
		@SerializedName("temperature.enable")
		public int temperatureEnable = 0;

		/**
		 * Temperature unit.
		 */
		@Expose
		@SerializedName("temperature.unit")
		public int temperatureUnit = 0;

		/**
		 * Humidity alarm enabling switch.
		 */
		@Expose
		@SerializedName("moisture.enable")
		public int moistureEnable = 0;

	}
}
