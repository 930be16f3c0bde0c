/*
 * Gson model that carries what connectByIP needs to reach a device directly: id, vendor, MAC, IP
 * and port, under the keys devid, vendor, mac, ip and port. The constructor stores each value as
 * given.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Argument of connectByIP.
 */
public class ConnectByIpParams {

	@Expose
	@SerializedName("devid")
	public String deviceId;

	@Expose
	@SerializedName("vendor")
	public String vendor;

	@Expose
	@SerializedName("mac")
	public String mac;

	@Expose
	@SerializedName("ip")
	public String ip;

	@Expose
	@SerializedName("port")
	public int port;

	public ConnectByIpParams(String deviceId, String vendor, String mac, String ip, int port) {
		this.deviceId = deviceId;
		this.vendor = vendor;
		this.mac = mac;
		this.ip = ip;
		this.port = port;
	}

}
