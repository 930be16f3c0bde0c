/*
 * Holds four image values and the speaker volume in one "av" object, so a single serialization
 * carries all five, each starting at 0. Each dotted name such as "common.brightness" is one
 * literal JSON key, not a nested path.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AvImageConfig {

    @SerializedName("av")
    @Expose
    public AvImageSection av = new AvImageSection();

    public class AvImageSection {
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

        @SerializedName("speaker.volume")
        @Expose
        public int speakerVolume = 0;
    }
}
