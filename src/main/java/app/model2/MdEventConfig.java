/*
 * Carries only the "md.enable" value in an "events" object, the same key that DeviceStateModel's
 * events section holds; it starts at 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MdEventConfig {
    @SerializedName("events")
    @Expose
    public MdEventsSection events = new MdEventsSection();

    public class MdEventsSection {
        @SerializedName("md.enable")
        @Expose
        public int mdEnable = 0;
    }
}
