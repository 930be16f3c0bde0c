/*
 * Adds three temperature settings (unit, maximum and minimum) to DeviceInfo, each -1 until set.
 * Gson sees them only through @Expose under dotted keys; for example, temperatureMax is written as
 * "temperature.max".
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import config.DeviceInfo;

public class TemperatureConfig extends DeviceInfo
{
	@Expose
	@SerializedName("temperature.unit")
	private int temperatureUnit = -1;
	
	@Expose
	@SerializedName("temperature.max")
	private int temperatureMax = -1;
	
	@Expose
	@SerializedName("temperature.min")
	private int temperatureMin = -1;

	public void setTemperatureUnit(int temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}

	public void setTemperatureMax(int temperatureMax) {
		this.temperatureMax = temperatureMax;
	}

	public void setTemperatureMin(int temperatureMin) {
		this.temperatureMin = temperatureMin;
	}
}
