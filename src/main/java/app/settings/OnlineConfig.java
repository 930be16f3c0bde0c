/*
 * Gson-mapped object with a "pair" block holding select.number and a "status" block holding
 * pair.select.number and online.number; the two select numbers use different keys and are filled
 * independently.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OnlineConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("status")
    public OnlineStatus status = new OnlineStatus();

public class OnlineStatus {
@Expose
@SerializedName("pair.select.number")
public int pairSelectNumber = 0;
@Expose
@SerializedName("online.number")
public int onlineNumber = 0;

}

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

}
