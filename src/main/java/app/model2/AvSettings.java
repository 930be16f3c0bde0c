/*
 * Gson model that wraps audio and video settings under the single JSON key "av", whose nested
 * object uses flat dotted keys such as "common.brightness" and "prof.h264.1.resolution". The outer
 * object creates its AvConfig up front. A freshly built instance therefore serializes every field
 * with its default: 0 for numbers and an empty string for text. Deserializing a reply fills the
 * same fields by those key names.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AvSettings {

    @SerializedName("av")
    @Expose
    public AvConfig av = new AvConfig();

    /**
     * This is a non-static inner class, so each AvConfig belongs to an enclosing AvSettings; the
     * av field initializer creates it.
     */
    public class AvConfig {
        @SerializedName("common.brightness")
        @Expose
        public int brightness = 0;
        @SerializedName("common.contrast")
        @Expose
        public int contrast = 0;
        @SerializedName("common.saturation")
        @Expose
        public int saturation = 0;
        @SerializedName("common.sharpness")
        @Expose
        public int sharpness = 0;
        @SerializedName("common.hue")
        @Expose
        public int hue = 0;
        @SerializedName("common.flip")
        @Expose
        public int flip = 0;
        @SerializedName("prof.phone")
        @Expose
        public String phoneName = "";
        /**
         * Three H.264 profiles map to numbered fields. Profile 3 has only a path and a frame rate,
         * with no resolution key.
         */
        @SerializedName("prof.h264.1.rtsppath")
        @Expose
        public String rtspPath1 = "";
        @SerializedName("prof.h264.1.resolution")
        @Expose
        public String resolution1 = "";
        @SerializedName("prof.h264.1.framerate")
        @Expose
        public int framerate1 = 0;
        @SerializedName("prof.h264.2.rtsppath")
        @Expose
        public String rtspPath2 = "";
        @SerializedName("prof.h264.2.resolution")
        @Expose
        public String resolution2 = "";
        @SerializedName("prof.h264.2.framerate")
        @Expose
        public int framerate2 = 0;
        @SerializedName("prof.h264.3.rtsppath")
        @Expose
        public String rtspPath3 = "";
        @SerializedName("prof.h264.3.framerate")
        @Expose
        public int framerate3 = 0;
        @SerializedName("rtsp.port")
        @Expose
        public int rtspPort = 0;
        @SerializedName("speaker.volume")
        @Expose
        public int speakerVolume = 0;
    }
}
