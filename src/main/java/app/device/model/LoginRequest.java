/*
 * Gson model of the first login argument, written under the keys devid, username, password and
 * path. The constructor stores every value exactly as passed and does not check any of them.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * First argument of login: the device, its credentials and the CGI path.
 */
public class LoginRequest {

	@Expose
	@SerializedName("devid")
	public String deviceId;

	@Expose
	@SerializedName("username")
	public String username;

	@Expose
	@SerializedName("password")
	public String password;

	@Expose
	@SerializedName("path")
	public String path;

	public LoginRequest(String deviceId, String username, String password, String path) {
		this.deviceId = deviceId;
		this.username = username;
		this.password = password;
		this.path = path;
	}

}
