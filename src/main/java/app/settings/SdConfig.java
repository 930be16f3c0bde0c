/*
 * Gson-mapped object with a "pair" block carrying the select number and an "events" block carrying
 * sd.enable and sd.sensitivity.level, two of the keys that DeviceConfig's events block also reads.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SdConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("events")
    public SdEvents events = new SdEvents();

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

public class SdEvents {
@Expose
@SerializedName("sd.enable")
public int sdEnable = 0;
@Expose
@SerializedName("sd.sensitivity.level")
public int sdSensitivityLevel = 0;

}

}
