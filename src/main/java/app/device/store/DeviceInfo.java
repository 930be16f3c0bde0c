/*
 * Holds one device record as Gson maps it to JSON: each exposed field is written and read under
 * the plain or dotted key in its SerializedName. Because Gson builds the object through the
 * implicit no-argument constructor, the field initializers supply values for keys missing from the
 * JSON.
 */
package app.device.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
	@Expose
	@SerializedName("duid")
	public String duid;
	@Expose
	@SerializedName("name")
	public String name;
	@Expose
	@SerializedName("vendor")
	public String vendor;
	@Expose
	@SerializedName("model.name")
	public String modelName;
	@Expose
	@SerializedName("lan.ip")
	public String lanIp;
	@Expose
	@SerializedName("lan.port")
	public int lanPort;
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
	@SerializedName("device.type")
	public int deviceType;
	@Expose
	@SerializedName("pnv")
	public int pnv = 1;
	@Expose
	@SerializedName("device.sub.no")
	public int deviceSubNo = 0;
	@Expose
	@SerializedName("push.register")
	public int pushRegister = 1;
	/**
	 * Kept as a string, so the JSON holds "0" in quotes rather than a number.
	 */
	@Expose
	@SerializedName("push.sound")
	public String pushSound = "0";
	@Expose
	@SerializedName("location")
	public String location = "";
	@Expose
	@SerializedName("fw.upgrade.alert")
	public int fwUpgradeAlert = 1;
	/**
	 * A long, unlike the other numeric fields, so values beyond the int range survive a round
	 * trip.
	 */
	@Expose
	@SerializedName("fw.upgrade.checktime")
	public long fwUpgradeChecktime = 0L;
	@Expose
	@SerializedName("fw.upgrade.version")
	public String fwUpgradeVersion = "";
	@Expose
	@SerializedName("default.password.alert")
	public int defaultPasswordAlert = 1;

	@Expose
	@SerializedName("ic.stream.profile")
	public int icStreamProfile = 2;
	@Expose
	@SerializedName("ic.fisheye.mode")
	public int icFisheyeMode = -1;
	@Expose
	@SerializedName("geofence.enable")
	public int geofenceEnable = 0;
	@Expose
	@SerializedName("geofence.distance")
	public int geofenceDistance = 100;
	@Expose
	@SerializedName("geofence.notify")
	public int geofenceNotify = 1;
	@Expose
	@SerializedName("geofence.latitude")
	public String geofenceLatitude = "";
	@Expose
	@SerializedName("geofence.longitude")
	public String geofenceLongitude = "";

	/**
	 * Has no Expose annotation, so a Gson built with excludeFieldsWithoutExposeAnnotation neither
	 * writes nor reads it; EncryptedDeviceStore.readDevice fills it from the row's key column.
	 */
	public int index;
}
