/*
 * Gson-mapped object with only an "events" block holding the pir.enable and pir.sensitivity.level
 * integers; unlike its sibling classes it has no pair block.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PirConfig {
    @Expose
    @SerializedName("events")
    public PirEvents events = new PirEvents();

public class PirEvents {
@Expose
@SerializedName("pir.enable")
public int pirEnable = 0;
@Expose
@SerializedName("pir.sensitivity.level")
public int pirSensitivity = 0;

}

}
