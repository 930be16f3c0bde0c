/*
 * Gson model that carries only "prof.h264.2.resolution" within "av", the key AvSettings holds as
 * resolution2.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Stream2Settings {

    @SerializedName("av")
    @Expose
    public Stream2Info av = new Stream2Info();

    public class Stream2Info {

        @SerializedName("prof.h264.2.resolution")
        @Expose
        public String resolution2 = "";

    }
}
