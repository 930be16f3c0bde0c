/*
 * Gson model that carries only "prof.h264.1.resolution" within "av", the key AvSettings holds as
 * resolution1.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoSettings {

    @SerializedName("av")
    @Expose
    public Stream1Info av = new Stream1Info();

    public class Stream1Info {

        @SerializedName("prof.h264.1.resolution")
        @Expose
        public String resolution1 = "";
    }
}
