/*
 * Sends only "music.state" in an "events" object, so its JSON holds just that one key, starting at
 * 0.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MusicStateConfig {
    @SerializedName("events")
    @Expose
    public MusicStateEventsSection events = new MusicStateEventsSection();

    public class MusicStateEventsSection {
        @SerializedName("music.state")
        @Expose
        public int musicState = 0;
    }
}
