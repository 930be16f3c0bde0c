/*
 * Gson-mapped object with one "av" block holding prof.mjpeg.1.resolution as a string, which is not
 * parsed into width and height.
 */
package app.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResolutionConfig {
    @Expose
    @SerializedName("av")
    public AvSettings av = new AvSettings();

public class AvSettings {
@Expose
@SerializedName("prof.mjpeg.1.resolution")
public String resolution = "";

}

}
