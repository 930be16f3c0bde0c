/*
 * Gson model of a device's connection endpoint and identity details; each field is read from or
 * written to the JSON key in its @SerializedName, so renaming a Java field leaves the wire format
 * unchanged.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo2 {

	@Expose
    @SerializedName("ip")
	public String ip;

	@Expose
    @SerializedName("port")
	public int port;

	@Expose
    @SerializedName("tunneltype")
	public String tunneltype;

	/**
	 * Held as a long, so a JSON number beyond int range still fits.
	 */
	@Expose
    @SerializedName("protocolver")
	public long protocolVersion;

	@Expose
    @SerializedName("type")
	public String type;

	@Expose
    @SerializedName("model")
	public String model;
	


	@Expose
    @SerializedName("alias")
	public String alias;

	@Expose
    @SerializedName("fwver")
    public String firmwareVersion;

	@Expose
	@SerializedName("prodid")
	public String productId;
	
}
