/*
 * Flat Gson holder for device identity and login fields: id, vendor, MAC, username, password,
 * name, model and time. Every field is a String and starts null.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

	@Expose
	@SerializedName("devid")
	public String devId;

	@Expose
	@SerializedName("vendor")
	public String vendor;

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
	@SerializedName("name")
	public String name;

	@Expose
	@SerializedName("model")
	public String model;

	@Expose
	@SerializedName("time")
	public String time;

}
