/*
 * Gson holder for a device status message: a duid string, a tunnel object that starts null, event,
 * click event and power ints that start at -1, and subno, which starts at 0.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceStatusRequest {

	@Expose
	@SerializedName(value = "duid")
	public String duid;

	/**
	 * Tunnel information.
	 */
	@Expose
	@SerializedName(value = "tunnel")
	public TunnelInfo tunnel;

	@Expose
	@SerializedName(value = "event")
	public int event = -1;

	@Expose
	@SerializedName("clickevent")
	public int clickEvent = -1;

	@Expose
	@SerializedName(value = "power")
	public int power = -1;

	@Expose
	@SerializedName(value = "subno")
	public int subno = 0;
}
