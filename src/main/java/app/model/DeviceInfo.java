/*
 * Gson-mapped device record whose keys, including dotted names such as "temperature.max", map onto
 * flat fields. Every field defaults to 0 or "", so a key missing from the JSON leaves that default
 * in place.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

	@Expose
	@SerializedName("uid")
	public int uid=0;
	@Expose
	@SerializedName("type")
	public int type=0;
	@Expose
	@SerializedName("enable")
	public int enable=0;
	@Expose
	@SerializedName("name")
	public String name="";
	@Expose
	@SerializedName("online")
	public int online=0;
	@Expose
	@SerializedName("lowbattery")
	public int lowBattery=0;
	@Expose
	@SerializedName("smtp.enable")
	public int smtpEnable=0;
	@Expose
	@SerializedName("pn.enable")
	public int pnEnable=0;
	@Expose
	@SerializedName("temperature")
	public int temperature=0;
	@Expose
	@SerializedName("temperature.unit")
	public int temperatureUnit=0;
	@Expose
	@SerializedName("temperature.max")
	public int temperatureMax=0;	
	@Expose
	@SerializedName("temperature.min")
	public int temperatureMin=0;
	@Expose
	@SerializedName("humidity")
	public int humidity=0;
	@Expose
	@SerializedName("humidity.max")
	public int humidityMax=0;
	@Expose
	@SerializedName("humidity.min")
	public int humidityMin=0;

	/**
	 * A no-arg constructor lets Gson run the field initializers, so absent keys keep 0 or "".
	 */
	public DeviceInfo(){
		
	}
}
