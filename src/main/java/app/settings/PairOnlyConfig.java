package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds just the pair block. It carries nothing but the select number.
 */
public class PairOnlyConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

}
