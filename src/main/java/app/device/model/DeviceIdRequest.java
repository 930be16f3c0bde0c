/*
 * Gson request body that carries one device id under the JSON key "devid".
 */
package app.device.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceIdRequest {

	@Expose
	@SerializedName("devid")
	public String deviceId;

	public DeviceIdRequest(String deviceId) {
		this.deviceId = deviceId;
	}

}
