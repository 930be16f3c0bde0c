/*
 * Gson-mapped object with a "pair" block carrying the select number and a "status" block carrying
 * four integers: pair.streaming, pair.wakeupstatus, pair.batevent and pair.dcInput. Gson matches
 * keys by case, so pair.dcInput binds only with its capital I.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PairStatusConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("status")
    public StreamingStatus status = new StreamingStatus();

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

public class StreamingStatus {
@Expose
@SerializedName("pair.streaming")
public int pairStreaming = 0;
@Expose
@SerializedName("pair.wakeupstatus")
public int pairWakeupStatus = 0;
@Expose
@SerializedName("pair.batevent")
public int pairBatEvent = 0;
@Expose
@SerializedName("pair.dcInput")
public int pairDcInput = 0;

}

}
