/*
 * Gson model of the first customCGI argument, written under the keys devid, id and path. customId
 * is a primitive, so it always appears in the JSON, even as 0.
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * First argument of customCGI: the device, the custom id that the reply echoes, and the CGI path.
 */
public class CgiRequest {

	@Expose
	@SerializedName("devid")
	public String deviceId;

	@Expose
	@SerializedName("id")
	public int customId;

	@Expose
	@SerializedName("path")
	public String path;

	public CgiRequest(String deviceId, int customId, String path) {
		this.deviceId = deviceId;
		this.customId = customId;
		this.path = path;
	}

}
