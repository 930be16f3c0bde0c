/*
 * Gson model shared by the start, send and stop audio calls. It carries the device id, format and
 * channel under the keys devid, format and channel. Nothing here limits format to 0 or 1.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Argument of startSendAudio, sendAudio and stopSendAudio. format is the audio out format: 0 for
 * 8 kHz PCM, 1 for 16 kHz PCM.
 */
public class AudioRequest {

    @SerializedName("devid")
    @Expose
    public String deviceId;

    @SerializedName("format")
    @Expose
    public int format;

    @SerializedName("channel")
    @Expose
    public int channel;

    public AudioRequest(String deviceId, int format, int channel) {
        this.deviceId = deviceId;
        this.format = format;
        this.channel = channel;
    }

}
