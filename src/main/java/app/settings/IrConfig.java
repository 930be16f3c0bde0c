/*
 * Gson-mapped object with a "pair" block carrying the select number and a "feature" block carrying
 * only the ir.ctrl integer, both created so that neither is null.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IrConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("feature")
    public IrFeature feature = new IrFeature();

public class IrFeature {
@Expose
@SerializedName("ir.ctrl")
public int irCtrl = 0;

}

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

}
