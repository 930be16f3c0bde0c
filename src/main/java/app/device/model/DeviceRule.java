/*
 * Flat Gson holder that pairs a device's identity, URL and login with an int rule value. Its only
 * constructor takes every field, so the class has no no-argument constructor.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceRule {

	@Expose
	@SerializedName("devid")
	public String devId;

	@Expose
	@SerializedName("vendor")
	public String vendor;

	@Expose
	@SerializedName("url")
	public String url;

	@Expose
	@SerializedName("mac")
	public String mac;

	@Expose
	@SerializedName("username")
	public String username;

	@Expose
	@SerializedName("password")
	public String password;

	@Expose
	@SerializedName("rule")
	public int rule;

	/**
	 * Stores each argument exactly as given without checks, so null strings pass straight through
	 * to the JSON.
	 */
	public DeviceRule(String devId, String vendor, String url, String mac, String username, String password, int rule) {
		this.devId = devId;
		this.vendor = vendor;
		this.url = url;
		this.mac = mac;
		this.username = username;
		this.password = password;
		this.rule = rule;
	}

}
