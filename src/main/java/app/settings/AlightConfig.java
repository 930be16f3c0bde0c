/*
 * Gson-mapped object pairing a "pair" block that carries the select number with an "av" block that
 * carries only the common.alight integer, both starting at 0.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlightConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("av")
    public AvSettings av = new AvSettings();

public class AvSettings {
@Expose
@SerializedName("common.alight")
public int alight = 0;

}

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

}
