/*
 * Captures 16-bit mono microphone audio on a background thread and hands fixed-size frames to the
 * LifeManager singleton. start() picks the sample rate and frame size from AppState.modelName,
 * waits for an earlier thread that was asked to stop, then launches a thread that runs run();
 * stop() only raises a volatile flag that run() polls. run() builds the AudioRecord on its first
 * pass, adding an echo canceler when one is available. It sends the first full frame through
 * startSendAudio and later ones through sendAudio. On exit it calls stopSendAudio, releases the
 * recorder and canceler, and calls the Listener if one is set.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

import com.garmetra.sdk.LifeManager;

import app.device.model.JsonUtils;
import app.model.AppState;
import app.model2.AudioRequest;

public class AudioStreamer
        implements Runnable {

    private String tag = "RecordToIPcam";
    /**
     * Bytes per frame sent, set by start(). For example, 3200 bytes at 8000 Hz 16-bit mono is 1600
     * samples, or 200 ms; 4980 bytes at 16000 Hz is 2490 samples, about 156 ms.
     */
    private int frameSize;
    /**
     * Volatile so the capture thread's loops see a stop() made from another thread.
     */
    private volatile boolean stopRequested = false;
    private Listener listener;
    private AcousticEchoCanceler echoCanceler;
    private LifeManager lifeManager = null;
    /**
     * Created in run() at frameSize bytes when the recorder is built, then refilled in place for
     * each frame, so every send call receives this same array.
     */
    byte[] buffer;
    /**
     * First holds getMinBufferSize for the recorder's internal buffer, then the byte count each
     * frame read must reach.
     */
    int bufferSize;
    int sampleRate;
    Thread thread;
    /**
     * Null means run() builds a new recorder on its first loop pass; teardown sets it back to
     * null.
     */
    public AudioRecord audioRecord = null;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    public AudioStreamer() {
        lifeManager = LifeManager.getInstance();
        this.audioRecord = null;
    }

    /**
     * Creates at most one canceler per session; create can return null when the device offers
     * none, and then nothing is enabled.
     */
    private void enableEchoCanceler(int sessionId) {
        if (this.echoCanceler == null) {
            this.echoCanceler = AcousticEchoCanceler.create(sessionId);
            if (this.echoCanceler != null)
                this.echoCanceler.setEnabled(true);
        }
    }

    /**
     * Clearing the field lets the next session create a fresh canceler for its new audio session
     * id.
     */
    private void releaseEchoCanceler() {
        if (this.echoCanceler != null) {
            this.echoCanceler.setEnabled(false);
            this.echoCanceler.release();
            this.echoCanceler = null;
        }
    }

    public AudioRecord getAudioRecord() {
        return this.audioRecord;
    }

    public boolean isStopRequested() {
        return this.stopRequested;
    }

    public int sessionId = -1;

    public boolean isEchoCancelerSupported() {
        System.out.println("Support AEC : " + AcousticEchoCanceler.isAvailable());
        return AcousticEchoCanceler.isAvailable();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    // The first frame after start is sent with startSendAudio instead of sendAudio
    private boolean startPending = false;

    /**
     * The three listed model names get 16000 Hz with 4980-byte frames; any other name gets 8000 Hz
     * with 3200-byte frames.
     */
    public void start() {
        if(AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC") || AppState.modelName.equalsIgnoreCase("IC-3210W")) {
            sampleRate = 16000;
            frameSize = 4980;
        }else{
            sampleRate = 8000;
            frameSize = 3200;
        }
        // A previous capture thread that was asked to stop is allowed to finish its teardown first.
        if (thread != null && stopRequested) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Set before the thread starts so its first frame goes out through startSendAudio;
        // stopRequested is cleared for the same reason, or the loop would end at once.
        startPending = true;
        stopRequested = false;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        stopRequested = true;
    }

    @Override
    public void run () {
        // A recorder kept from earlier is restarted here; a failure is only printed and the loop
        // below still runs.
        if (audioRecord != null) {

            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

            while (!stopRequested) {
                if (audioRecord == null) {
                    Log.e(tag, "size=" + frameSize);
                    buffer = new byte[frameSize];
                    bufferSize = AudioRecord.getMinBufferSize(
                            sampleRate,
                            channelConfig,
                            audioFormat);
                    audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            sampleRate,
                            channelConfig,
                            audioFormat,
                            bufferSize);

                    if (isEchoCancelerSupported())
                    enableEchoCanceler(audioRecord.getAudioSessionId());

                    // Called before startRecording, so listeners get onStarted even when that call
                    // then throws.
                    if (listener != null)
                        listener.onStarted();
                    try {
                        audioRecord.startRecording();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        // Leaving the loop still runs the teardown below, which sends
                        // stopSendAudio and releases the recorder.
                        break;
                    }
                }

                bufferSize = frameSize;
                int numberRead = 0;
                // read can return fewer bytes than asked, so the offset accumulates across calls;
                // the loop also ends as soon as stop is requested, even mid-frame.
                do {
                    numberRead +=
                            audioRecord.read(
                                    buffer, numberRead, bufferSize - numberRead
                            );
                    // Fill the whole frame before sending it
                } while (numberRead != bufferSize && !stopRequested);
                // Only the first frame after start() opens the stream; continue skips sendAudio so
                // that frame is not sent twice.
                if(startPending){
                    // The second AudioRequest argument is 1 for the same three names as in start(),
                    // 0 otherwise.
                    if (AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC") || AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                        String commandJson = JsonUtils.toJson(
                                new AudioRequest(AppState.duid, 1, 0));
                        lifeManager.startSendAudio(commandJson, buffer, buffer.length);
                    }else{
                        String commandJson = JsonUtils.toJson(
                                new AudioRequest (AppState.duid, 0, 0));
                        lifeManager.startSendAudio(commandJson, buffer, buffer.length);
                    }
                    startPending = false;
                    continue;
                }

                if (AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC") || AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    String commandJson = JsonUtils.toJson(
                            new AudioRequest(AppState.duid, 1, 0));

                    lifeManager.sendAudio(commandJson, buffer, buffer.length);
                }
                else {
                    String commandJson = JsonUtils.toJson(
                            new AudioRequest (AppState.duid, 0, 0));

                    lifeManager.sendAudio(commandJson, buffer, buffer.length);
                }
            }

        // Runs once after the loop, with the same request shape as the frames, to close the
        // stream.
        if (AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC") || AppState.modelName.equalsIgnoreCase("IC-3210W")) {
            String commandJson = JsonUtils.toJson(
                    new AudioRequest(AppState.duid, 1, 0));

            lifeManager.stopSendAudio(commandJson);
        }
        else {
            String commandJson = JsonUtils.toJson(
                    new AudioRequest(AppState.duid, 0, 0));

            lifeManager.stopSendAudio(commandJson);
        }

        // The canceler is released before the recorder whose audio session it was created for.
        releaseEchoCanceler();
        if (audioRecord != null) {
            // stop() can throw IllegalStateException; catching it lets release still run.
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            audioRecord.release();
            audioRecord = null;
        }

        if (listener != null)
            listener.onStopped();
    }

    /**
     * Both callbacks run on the capture thread, not on the thread that called start().
     */
    public interface Listener {
        void onStarted ();
        void onStopped ();
    };
}
