/*
 * Carries music playback settings in an "events" object. Most keys match DeviceStateModel's music
 * fields, and this class adds an int "music.value" that the state model lacks.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.model.SelectionItem;

public class MusicEventConfig {
    @SerializedName("events")
    @Expose
    public MusicEventsSection events = new MusicEventsSection();

    public class MusicEventsSection {
        @SerializedName("music.mode")
        @Expose
        public int musicMode = 0;

        @SerializedName("music.countdown")
        @Expose
        public int musicCountdown = 0;

        @SerializedName("music.state")
        @Expose
        public int musicState = 0;

        @SerializedName("music.value")
        @Expose
        public int musicValue = 0;

        @SerializedName("music.list")
        @Expose
        public List<SelectionItem> musicList;

        /**
         * Unlike DeviceStateModel's events section, this leaves musicList as an empty ArrayList,
         * so a fresh object serializes "music.list" as [] rather than a one-element list.
         */
        MusicEventsSection() {
            SelectionItem selection = new SelectionItem();
            musicList = new ArrayList<SelectionItem>();
        }
    }
}
