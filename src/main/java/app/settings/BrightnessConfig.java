/*
 * Gson-mapped object with a "pair" block carrying the select number and an "av" block carrying
 * brightness, contrast, saturation, sharpness and speaker volume integers. Field initializers
 * create both blocks, so a new instance has no null block.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BrightnessConfig {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("av")
    public ImageSettings av = new ImageSettings();

public class ImageSettings {
@Expose
@SerializedName("common.brightness")
public int brightness = 0;
@Expose
@SerializedName("common.contrast")
public int contrast = 0;
@Expose
@SerializedName("common.saturation")
public int saturation = 0;
@Expose
@SerializedName("common.sharpness")
public int sharpness = 0;
@Expose
@SerializedName("speaker.volume")
public int speakerVolume = 0;

}

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

}
