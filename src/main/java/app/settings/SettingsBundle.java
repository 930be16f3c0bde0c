/*
 * Gson-mapped object with a "pair" block and an "av" block. The av block joins BrightnessConfig's
 * five image and volume integers with the prof.phone, rtsp path and resolution strings and the
 * rtsp.port integer.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SettingsBundle {
    @Expose
    @SerializedName("pair")
    public PairSettings pair = new PairSettings();
    @Expose
    @SerializedName("av")
    public AvSettings av = new AvSettings();

public class AvSettings {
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
@Expose
@SerializedName("prof.phone")
public String phone = "";
@Expose
@SerializedName("prof.mjpeg.1.rtsppath")
public String rtspPath = "";
@Expose
@SerializedName("prof.mjpeg.1.resolution")
public String resolution = "";
/**
 * An int that starts at 0, so a new instance serializes 0 if it is never set; no range check is
 * applied.
 */
@Expose
@SerializedName("rtsp.port")
public int rtspPort = 0;

}

public class PairSettings {
@Expose
@SerializedName("select.number")
public int selectNumber = 0;

}

}
