/*
 * Lists a camera's recorded events and plays the clip or snapshot behind the one the user taps. A
 * "get" command with tag 42 fetches the event list, and onDataReceived parses it into
 * AppState.eventSettings. Thumbnails arrive under tags 1000 to 1999, and the list adapter is
 * refreshed in pages of ten rows. Tapping a row either shows the stored snapshot or fetches the
 * AVI clip through lifeManager, caches it under the app's EventAvi folder and plays it from there.
 * Playback indexes the JPEG frames, draws them on a daemon Timer and decodes the audio chunks on a
 * separate thread. Every visible change is routed through handleMessage or View.post, so callers
 * off the UI thread only ever send messages.
 */
package com.garmetra.edilife.ipcam.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.adapter.EventListAdapter;
import com.garmetra.sdk.LifeManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.model2.AvSettings;
import data.EventFileRequest;
import app.model2.EventSettings;
import app.model.AppLog;
import app.model.AppState;
import app.settings.EventsConfig;
import app.settings.OnlineConfig;
import app.device.model.JsonUtils;

/**
 * Serves as its own Handler.Callback: the handler created in the constructor delivers every MSG_
 * constant below to handleMessage on the thread that built the page.
 */
public class EventPage extends MyFrameLayout
        implements Handler.Callback, View.OnClickListener {

    // Lookup table mapping 8-bit G.711 samples to 16-bit PCM values
    private static int[] codeTable = {33002, 33003, 33000, 33001, 33006, 33007, 33004, 33005, 32994, 32995, 32992, 32993,
            32998, 32999, 32996, 32997, 16629, 49397, 16628, 49396, 16631, 49399, 16630, 49398, 16625, 49393, 16624,
            49392, 16627, 49395, 16626, 49394, 170, 174, 162, 166, 186, 190, 178, 182, 138, 142, 130, 134, 154, 158,
            146, 150, 213, 215, 209, 211, 221, 223, 217, 219, 197, 199, 193, 195, 205, 207, 201, 203, 43262, 47358,
            35070, 39166, 59646, 63742, 51454, 55550, 10494, 14590, 2302, 6398, 26878, 30974, 18686, 22782, 43263,
            47359, 35071, 39167, 59647, 63743, 51455, 55551, 10495, 14591, 2303, 6399, 26879, 30975, 18687, 22783,
            41210, 57594, 8442, 24826, 41211, 57595, 8443, 24827, 41208, 57592, 8440, 24824, 41209, 57593, 8441, 24825,
            20733, 28925, 4349, 12541, 53501, 61693, 37117, 45309, 20732, 28924, 4348, 12540, 53500, 61692, 37116,
            45308, 32789, 32788, 32791, 32790, 32785, 32784, 32787, 32786, 32797, 32796, 32799, 32798, 32793, 32792,
            32795, 32794, 49162, 16394, 49163, 16395, 49160, 16392, 49161, 16393, 49166, 16398, 49167, 16399, 49164,
            16396, 49165, 16397, 86, 82, 94, 90, 70, 66, 78, 74, 118, 114, 126, 122, 102, 98, 110, 106, 43, 41, 47, 45,
            35, 33, 39, 37, 59, 57, 63, 61, 51, 49, 55, 53, 22529, 18433, 30721, 26625, 6145, 2049, 14337, 10241, 55297,
            51201, 63489, 59393, 38913, 34817, 47105, 43009, 22528, 18432, 30720, 26624, 6144, 2048, 14336, 10240,
            55296, 51200, 63488, 59392, 38912, 34816, 47104, 43008, 24581, 8197, 57349, 40965, 24580, 8196, 57348,
            40964, 24583, 8199, 57351, 40967, 24582, 8198, 57350, 40966, 45058, 36866, 61442, 53250, 12290, 4098, 28674,
            20482, 45059, 36867, 61443, 53251, 12291, 4099, 28675, 20483};

    // ADPCM step index adjustment per 4-bit code
    private static final byte[] indexAdjustTable = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };
    // ADPCM quantizer step sizes
    private static final short[] stepSizeTable = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };
    /**
     * Byte length of the first accepted audio chunk; extractAudioChunks copies exactly this many
     * bytes from every later chunk as well and grows pcmBuffer in multiples of it.
     */
    int streamCount = 0;
    /**
     * PCM handed to the AudioTrack; starts empty so the first ADPCM call decodes, is replaced on
     * every G.711 call, and is set to null by resetPlayback, after which a format that is neither
     * G.711 nor ADPCM makes playAudio return early.
     */
    byte[] pcmData = new byte[0];
    /**
     * Raw audio payload gathered from all accepted chunks, in file order, before it is passed to
     * playAudio.
     */
    byte[] pcmBuffer;

    /**
     * Page returned by getInstance; replaced by createInstance and cleared by clearInstance when
     * the page is left.
     */
    private static EventPage currentInstance;
    private static EventPage previousInstance;
    private Handler handler;

    /**
     * Static so refreshRunnable can clear it; true while a delayed adapter refresh is queued on
     * the handler.
     */
    private static boolean snapshotScheduled;

    private ListView eventList;
    private LinearLayout playLayout, snapshotLayout;
    private ImageView playImage, snapshotImage;
    private ImageView refreshImage;
    private TextView playDateText, snapshotDateText;

    private EventListAdapter eventAdapter;
    /**
     * Index of the last visible list row, kept current by the scroll listener and compared against
     * the adapter's last row to decide when to load more.
     */
    private int lastVisibleItem;
    private int visibleItemCount;

    /**
     * Daemon timer that fires FrameTask at frameInterval; null when no clip is playing, which lets
     * loadAviFile start a new one.
     */
    private Timer frameTimer;
    /**
     * Thread running parseAviAudio; a new one is started only when none exists or the old one has
     * terminated.
     */
    private Thread playThread;
    private AudioTrack audioTrack;
    /**
     * Frame count read from the clip header; sizes frameOffsets and frameSizes and bounds
     * FrameTask.
     */
    private int frameCount = 0;
    /**
     * Header byte compared against codecG711 and codecAdpcm in playAudio.
     */
    private int audioFormat = 0;
    /**
     * Milliseconds between drawn frames; 0 means no frame timer is started.
     */
    private long frameInterval = 0L;
    /**
     * Parallel arrays filled by indexFrames: entry n holds the start offset and byte length of the
     * n-th JPEG inside aviData.
     */
    private int[] frameSizes, frameOffsets;
    private byte[] durationBytes = new byte[4];
    Bitmap currentFrame;
    private long playStartTime = 0L;
    private long playEndTime = 0L;
    /**
     * Set when writing a buffer took more than half its play time; the next playAudio call on a
     * live track then skips its buffer and clears the flag.
     */
    private boolean audioStalled = false;
    /**
     * Index into AppState.eventSettings.events.eventList, not a list row: rows are shown in
     * reverse, so row r maps to size - r - 1.
     */
    private int position;
    /**
     * Adapter row last tapped, kept so refreshSnapshot can rebuild the same event index.
     */
    private int clickedPosition;
    /**
     * Whole clip file in memory; frames and audio are sliced from it by offset and it is dropped
     * by resetPlayback.
     */
    private byte[] aviData;
    /**
     * recPath of the event being fetched, reused by refreshEventFile to resend the same request.
     */
    private String eventFilePath;
    private final String logTag = "EventPage";
    private final String aviDirName = "/EventAvi/";
    private Boolean debugEnabled = false;
    /**
     * Message codes handled in handleMessage; the senders are the set* and send* helpers further
     * down.
     */
    private final int MSG_HIDE_WAIT = 0;
    private final int MSG_SHOW_ERROR_MSG = 1;
    private final int MSG_CHECK_EVENT_LIST_READY = 2;
    private final int MSG_SHOW_AVI_OR_SHOWNAIL = 3;
    private final int MSG_STORE_AVI_DONE = 4;
    private final int MSG_STOP_AVI = 5;
    private final int MSG_RESET_AVI = 6;
    private final int MSG_SHOW_SNAPSHOT = 7;
    private final int MSG_GET_AVI_FILE_FAIL = 8;

    /**
     * Format codes matched against audioFormat; any other value takes the 16 kHz path with no
     * decoding.
     */
    private final int codecG711 = 6;
    private final int codecAdpcm = 17;

    /**
     * Tag searched for byte by byte in extractAudioChunks; a chunk's payload starts five bytes
     * after the tag's last byte.
     */
    private final byte[] audioChunkTag = {0x30, 0x31, 0x77, 0x62};
    /**
     * indexFrames treats each start-marker to end-marker span, both markers included, as one
     * frame.
     */
    private final byte[] jpegStartMarker = {(byte) 0xFF, (byte) 0xD8};
    private final byte[] jpegEndMarker  = {(byte) 0xFF, (byte) 0xD9};

    /**
     * Next frame to draw; read on the timer thread by FrameTask, advanced on the UI thread by
     * drawFrame and set back to 0 by resetPlayback.
     */
    int frameIndex = 0;

    private MainFrame mainFrame;
    private LifeManager lifeManager;
    /**
     * Debounced thumbnail refresh: setGetEventsSnapshotOverNew reposts it 500 ms ahead on each
     * thumbnail, so a burst of thumbnails causes one redraw after the last.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            eventAdapter.notifyDataSetChanged();
            setSnapshotScheduled(false);
        }
    };

    /**
     * Positions start at -1 so showSnapshot, playEventAvi and storeAviAndPlay do nothing until a
     * row has been chosen.
     */
    public EventPage(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        position = -1;
        clickedPosition = -1;
        handler = new Handler(this);
        this.mainFrame = mainFrame;
        this.lifeManager = lifeManager;
        inflateLayout();
    }

    /**
     * Returns the page made by the latest createInstance, or null after clearInstance.
     */
    public static EventPage getInstance() {
        return currentInstance;
    }

    /**
     * Static accessors let FrameTask and the scroll listener read and write this page's private
     * state.
     */
    static ImageView getPlayImage(EventPage eventPage) {
        return eventPage.playImage;
    }

    static int[] getFrameOffsets(EventPage eventPage) {
        return eventPage.frameOffsets;
    }

    static int[] getFrameSizes(EventPage eventPage) {
        return eventPage.frameSizes;
    }

    static EventListAdapter getAdapter(EventPage eventPage) {
        return eventPage.eventAdapter;
    }

    static int getFrameCount(EventPage eventPage) {
        return eventPage.frameCount;
    }

    static byte[] getAviData(EventPage eventPage) {
        return eventPage.aviData;
    }

    static int getLastVisibleItem(EventPage eventPage) {
        return eventPage.lastVisibleItem;
    }

    static void setVisibleItemCount(EventPage eventPage, int i) {
        eventPage.visibleItemCount = i;
    }

    static void setLastVisibleItem(EventPage eventPage, int i) {
        eventPage.lastVisibleItem = i;
    }

    /**
     * Static because snapshotScheduled is shared by every EventPage instance.
     */
    static void setSnapshotScheduled(final boolean z) {
        snapshotScheduled = z;
    }

    /**
     * Does nothing unless a clip is marked as playing; otherwise frees the audio track, queues
     * MSG_RESET_AVI and brings the event list back in place of the player.
     */
    private void stopAviPlayback() {
        if (!AppLog.aviPlaying) {
            return;
        }
        if (debugEnabled) Log.e(logTag, "stop Read AVI");
        finishAviPlayback();
        eventList.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
        playImage.setVisibility(View.GONE);
        AppLog.aviPlaying = false;
    }

    public static void clearInstance() {
        currentInstance = null;
    }

    /**
     * Decodes 4-bit ADPCM in 128-byte blocks into 16-bit little-endian PCM, each block giving its
     * two header sample bytes plus 248 decoded samples, 498 bytes in all.
     */
    private byte[] decodeAdpcm(final byte[] audioData) {
        // Bytes after the last full block are dropped: 300 input bytes give 2 blocks and 996
        // output bytes.
        int totalBlocks = audioData.length / 128;
        byte[] pFrameSamples = new byte[totalBlocks * 498];
        int outputPos = 0;
        int nibbleByte = 0;
        for (int block = 0; block < totalBlocks; block++) {
            // Each 128-byte block: 2-byte initial sample, 1-byte step index, 1 reserved byte, 124 bytes of codes
            int blockStart = block * 128;
            // The block's first sample, also written out as-is; read back through bytesToInt it is
            // an unsigned 0 to 65535 value, not sign-extended.
            byte[] sampleLE = Arrays.copyOfRange(audioData, blockStart, blockStart + 2);
            System.arraycopy(audioData, blockStart, pFrameSamples, outputPos, 2);
            outputPos += 2;
            // The third header byte is the starting index into stepSizeTable; the fourth is
            // skipped because index begins at blockStart + 4.
            int predicted = bytesToInt(Arrays.copyOfRange(audioData, blockStart + 2, blockStart + 3));
            short step = stepSizeTable[predicted];
            int index = blockStart + 4;
            // 124 code bytes with two codes each give 248 samples per block.
            int l = 248;
            int nibblePos = outputPos;
            boolean highNibble = false;
            while (l > 0) {
                int nibble;
                // The low nibble of each byte is decoded first, the high nibble on the next pass,
                // so index moves one byte every two samples.
                if (highNibble) {
                    nibble = (nibbleByte >> 4) & 15;
                } else {
                    nibbleByte = bytesToInt(Arrays.copyOfRange(audioData, index, index + 1));
                    nibble = nibbleByte & 15;
                    index++;
                }
                highNibble = !highNibble;
                // The step index is clamped to 0..88, the valid range of stepSizeTable's 89
                // entries.
                predicted += indexAdjustTable[nibble];
                if (predicted < 0) {
                    predicted = 0;
                }
                if (predicted > 88) {
                    predicted = 88;
                }
                // Bit 3 is the sign and bits 2..0 add step, step/2 and step/4 to a base of step/8;
                // with step 7 and code 5 the diff is 0 + 7 + 1 = 8, added because bit 3 is clear.
                int data = nibble & 8;
                int diff = step >> 3;
                if ((nibble & 4) > 0) {
                    diff += step;
                }
                if ((nibble & 2) > 0) {
                    diff += step >> 1;
                }
                if ((nibble & 1) > 0) {
                    diff += step >> 2;
                }
                if (data > 0) {
                    // putInt writes big-endian, so reversing makes the array little-endian and its
                    // first two bytes are the low 16 bits of the new sample.
                    sampleLE = reverseBytes(ByteBuffer.allocate(4).putInt(bytesToInt(sampleLE) - diff).array());
                } else {
                    sampleLE = reverseBytes(ByteBuffer.allocate(4).putInt(bytesToInt(sampleLE) + diff).array());
                }
                // The new step takes effect from the next code on, so each diff above uses the
                // step chosen by the previous code.
                step = stepSizeTable[predicted];
                System.arraycopy(sampleLE, 0, pFrameSamples, nibblePos, 2);
                l--;
                nibblePos += 2;
            }
            // Skips past the 248 samples just written so the next block's header sample lands
            // right after them.
            outputPos += 496;
        }
        return pFrameSamples;
    }

    /**
     * Turns one audio buffer into PCM and plays it on an AudioTrack, blocking while the data is
     * written in stream mode and releasing the track when done.
     */
    private void playAudio(final byte[] audioData, final int format) {
        int len = audioData.length;
        int sampleRate;
        if (format == codecG711) {
            // G.711 expands each input byte to two output bytes at 8 kHz, so 160 bytes give 320
            // bytes of PCM.
            pcmData = new byte[2 * len];
            mapSamples(audioData, len, pcmData);
            sampleRate = 8000;
        } else {
            if (format == codecAdpcm) {
                if (pcmData == null || pcmData.length < 1) {
                    pcmData = decodeAdpcm(audioData);
                }
            }
            // Every format other than G.711 is played at 16 kHz.
            sampleRate = 16000;
        }
        if (pcmData == null) {
            Log.e(logTag, "res is null and return");
            return;
        }
        byte[] pcmArray = pcmData;
        int resLength = pcmArray.length;
        // With no track yet, one is built at the minimum buffer size for mono 16-bit and the whole
        // buffer is written, which blocks until it is queued.
        if (audioTrack == null) {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            try {
                audioTrack.play();
                playStartTime = System.currentTimeMillis();
                audioTrack.write(pcmArray, 0, resLength);
                playEndTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (audioStalled) {
            audioStalled = false;
            return;
        } else {
            int sampleRate2 = audioTrack.getSampleRate();
            int i2 = 1;
            // A channel configuration of 3 is counted as two channels in the duration below.
            if (audioTrack.getChannelConfiguration() == 3) {
                i2 = 2;
            }

            // playback duration of the buffer in seconds
            float duration = resLength / (sampleRate2 * 2.0F * i2);
            playStartTime = System.currentTimeMillis();
            audioTrack.write(pcmArray, 0, resLength);
            playEndTime = System.currentTimeMillis();
            // For 32000 bytes at 16000 Hz mono the duration is 1.0 s, so a write taking over 500
            // ms marks the track stalled.
            int waitTime = (int) (duration * 1000.0F);
            if (playEndTime - playStartTime > waitTime / 2) {
                audioStalled = true;
            }
        }
        // Reached on every path that wrote audio, so the track is released after each buffer.
        releaseAudioTrack();
    }

    /**
     * Swaps in a fresh page as currentInstance; the old one is held in previousInstance only for
     * the span of the construction.
     */
    public static EventPage createInstance(final MainFrame mainFrame, final LifeManager lifeManager) {
        previousInstance = currentInstance;
        currentInstance = null;
        EventPage page = currentInstance = new EventPage(mainFrame, lifeManager);

        previousInstance = null;
        return page;
    }

    /**
     * Attaches the page layout to this view and then looks up its widgets.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.ic_event_page, this, true);
        initLayout();
    }

    /**
     * Fills the adapter with at most ten placeholder rows; with 25 events only rows 0..9 exist
     * until appendEventItems adds more.
     */
    private void initAdapter() {
        int max;
        eventAdapter = new EventListAdapter(getContext());
        if (AppState.eventSettings.events.eventList.size() < 10) {
            max = AppState.eventSettings.events.eventList.size();
        } else {
            max = 10;
        }
        for (int i = 0; i < max; i++) {
            eventAdapter.addItem("item " + i);
        }
    }

    /**
     * Hides the main frame's top bar; called through post so it runs on the UI thread.
     */
    private void hideToolbar() {
        mainFrame.topBar.setVisibility(View.GONE);
    }

    /**
     * lastVisibleItem - visibleItemCount + 1 equals the first visible row, so the list stays at
     * the same scroll place after rows are added.
     */
    private void updateEventList() {
        appendEventItems();
        eventAdapter.notifyDataSetChanged();
        eventList.setSelection((lastVisibleItem - visibleItemCount) + 1);
    }

    /**
     * Maps the tapped row to an event index in reverse order (25 events, row 0 gives index 24) and
     * asks handleMessage to open it.
     */
    private void onEventItemClick(AdapterView<?> listView, View view, final int position, final long id) {
        clickedPosition = position;
        // Clears the push flag so that loadData stops treating the page as opened from a push.
        AppState.pushLaunchFlag = "0";
        if (AppState.eventSettings.events != null) {
            Message confirm = Message.obtain();
            confirm.arg1 = AppState.eventSettings.events.eventList.size() - clickedPosition - 1;
            confirm.what = MSG_SHOW_AVI_OR_SHOWNAIL;
            handler.sendMessage(confirm);
        }
    }

    /**
     * Swaps the player image for the refresh button the user can tap to retry.
     */
    private void showRefreshState() {
        playImage.setVisibility(View.GONE);
        refreshImage.setVisibility(View.VISIBLE);
    }

    /**
     * Body of playThread, so extraction and audio playback run off the UI thread.
     */
    private void parseAviAudio(){
        extractAudioChunks(aviData);
    }

    /**
     * Adds up to ten more placeholder rows once the thumbnail at index size - count is present:
     * with 25 events and 10 rows, index 15 is checked and rows 10..19 are added.
     */
    private void appendEventItems() {
        int currentCount = eventAdapter.getCount();
        int loadIndex = AppState.eventSettings.events.eventList.size() - currentCount;
        if (loadIndex < 1){
            return;
        }
        if (AppState.eventSettings.events.eventList.get(loadIndex).thumbnail != null){
            int max = currentCount + 10;
            if (max > AppState.eventSettings.events.eventList.size()) {
                max = AppState.eventSettings.events.eventList.size();
            }
            for (int i = currentCount; i < max; i++) {
                eventAdapter.addItem("item " + i);
            }
        }
    }

    /**
     * Fetch failure only shows the refresh button; the retry itself is started by onClick.
     */
    private void get_avi_fail() {
        if (debugEnabled) Log.e(logTag, "get_avi_fail");

        post(this::showRefreshState);
    }

    /**
     * Runs on the frame timer's thread: it checks the end and the arrays, then posts the drawing
     * to the image view's thread.
     */
    private class FrameTask extends TimerTask {
        @Override
        public void run() {
            // Once frameIndex reaches frameCount - 1 the clip is over and MSG_RESET_AVI is sent;
            // the timer keeps firing until that reset cancels it.
            if (frameIndex >= getFrameCount(EventPage.this) - 1) {
                setOverAVI();
                return;
            }
            if (getAviData(EventPage.this) != null && getFrameOffsets(EventPage.this) != null
                    && getFrameSizes(EventPage.this) != null) {
                // Second end check, based on the real length of the index array.
                if (frameIndex == getFrameSizes(EventPage.this).length) {
                    Log.e(logTag, "in end of frames");
                    setOverAVI();
                    return;
                }
                // Bitmaps must be set on the view's UI thread, so the decode and display run
                // through post.
                getPlayImage(EventPage.this).post(() -> {
                    drawFrame();
                });
                return;
            }
            Log.e(logTag, "in post null array");
        }

        /**
         * Copies the current frame's bytes out of aviData, decodes them and shows them; any
         * exception is printed and frameIndex then stays where it was.
         */
        private void drawFrame() {
            try{
                byte[] frameData = new byte[getFrameSizes(EventPage.this)[frameIndex]];
                System.arraycopy(getAviData(EventPage.this), getFrameOffsets(EventPage.this)[frameIndex], frameData, 0, getFrameSizes(EventPage.this)[frameIndex]);
                currentFrame = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
                if (currentFrame != null) {
                    if (!currentFrame.isRecycled()) {
                        getPlayImage(EventPage.this).setImageBitmap(currentFrame);
                    }
                }
                frameIndex++;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception from flush or release is swallowed, and the field is always cleared, so the
     * next playAudio builds a new track.
     */
    private void releaseAudioTrack() {
        if (audioTrack != null) {
            try {
                audioTrack.flush();
                audioTrack.release();
            } catch (Exception e) {
            }
            audioTrack = null;
        }
        audioStalled = false;
    }

    /**
     * Resends the open request for the event under clickedPosition, using the same reversed index
     * as onEventItemClick.
     */
    private void refreshSnapshot() {
        refreshImage.setVisibility(View.GONE);
        showWaitingByType(1);

        if (AppState.eventSettings.events != null) {
            Message confirm = Message.obtain();
            confirm.arg1 = AppState.eventSettings.events.eventList.size() - clickedPosition - 1;
            confirm.what = MSG_SHOW_AVI_OR_SHOWNAIL;
            handler.sendMessage(confirm);
        }
    }

    /**
     * Returns playback to its idle state: timer cancelled, audio thread interrupted, arrays and
     * buffers dropped, so the next loadAviFile rebuilds the frame index and timer.
     */
    private void resetPlayback() {
        AppLog.aviReading = false;
        playImage.setVisibility(View.INVISIBLE);
        refreshImage.setVisibility(View.VISIBLE);
        pcmData = null;
        if (playThread != null) {
            playThread.interrupt();
        }
        if (frameTimer != null) {
            frameIndex = 0;
            frameTimer.cancel();
            frameTimer = null;
        }
        frameIndex = 0;
        frameOffsets = null;
        frameSizes = null;
        currentFrame = null;
        aviData = null;
    }

    // Locates JPEG frames (FFD8 ... FFD9) and records their offsets and sizes
    private void indexFrames(final byte[] data) {
        // l and j count matched start and end marker bytes, k is 1 while inside a frame, k1 is the
        // current frame's start offset and l1 the number of frames recorded.
        int j = 0;
        int k = 0;
        int k1 = 0;
        int l = 0;
        int l1 = 0;
        try {
            for (int i1 = 0; i1 < data.length; i1++) {
                byte currentByte = data[i1];
                byte startByte = jpegStartMarker[l];
                // Bytes that could not begin or continue a marker are skipped at once.
                if (currentByte != startByte && currentByte != jpegEndMarker[j]) {
                    continue;
                }
                // Outside a frame only the start marker is tracked; inside a frame only the end
                // marker is.
                if (k == 0) {
                    if (currentByte == startByte) {
                        l++;
                    }
                } else if (currentByte == jpegEndMarker[j]) {
                    j++;
                }
                // After the first marker byte, the next byte must finish the marker or the count
                // goes back to 0.
                if (l == 1 || j == 1) {
                    byte nextByte = data[i1 + 1];
                    if (nextByte != jpegStartMarker[l]) {
                        l = 0;
                    }
                    if (nextByte != jpegEndMarker[j]) {
                        j = 0;
                    }
                } else if (l == jpegStartMarker.length) {
                    k1 = i1 - 1;
                    l = 0;
                    k = 1;
                } else if (j == jpegEndMarker.length) {
                    // The size includes both markers: start at 100 and end marker bytes at 500 and
                    // 501 give size 402.
                    int i2 = (i1 - k1) + 1;
                    // Only the first frameCount frames are stored, since the arrays were sized
                    // from the header.
                    if (l1 < frameCount) {
                        frameSizes[l1] = i2;
                        frameOffsets[l1] = k1;
                        l1++;
                    }
                    j = 0;
                    k = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collects the "01wb" audio chunks of the AVI data and plays them
    private void extractAudioChunks(final byte[] aviFrames) {
        // Scans the clip for audio chunks, appends their payloads to pcmBuffer and plays the
        // result once.
        try {
            // The little-endian int at offset 2040, plus 2048, marks where chunks stop being
            // accepted.
            int audioEnd = bytesToInt(Arrays.copyOfRange(aviFrames, 2040, 2044)) + 2048;
            streamCount = 0;
            int chunkCount = 0;
            int tagMatch = 0;
            int lastMatch = 0;
            for (int i2 = 0; i2 < aviFrames.length; i2++) {
                // The tag counts as matched only when its four bytes sit next to each other; any
                // gap between matched bytes resets tagMatch.
                if (aviFrames[i2] == audioChunkTag[tagMatch]) {
                    if (++tagMatch == 1) {
                        if (aviFrames[i2 + 1] != audioChunkTag[tagMatch]) {
                            tagMatch = 0;
                        }
                    } else if (i2 - lastMatch <= 1 || tagMatch <= 1) {
                        if (tagMatch == audioChunkTag.length) {
                            // Only the two bytes right after the tag are read, little-endian, as
                            // the chunk size.
                            int chunkSize = bytesToInt(Arrays.copyOfRange(aviFrames, i2 + 1, i2 + 3));
                            // Zero-sized chunks and chunks past audioEnd are skipped; the first
                            // accepted one fixes streamCount.
                            if (chunkSize > 0 && i2 <= audioEnd) {
                                if (streamCount == 0) {
                                    streamCount = chunkSize;
                                    pcmBuffer = new byte[streamCount];
                                }
                                // Stops collecting when the copy would run past the end of the
                                // clip.
                                if ((long) i2 + 5 + streamCount > aviFrames.length
                                        || (long) streamCount * (chunkCount + 1) > aviFrames.length) {
                                    break;
                                }

                                for (int i = 0; i < streamCount; i++) {
                                    int target = streamCount * chunkCount + i;
                                    // pcmBuffer grows one chunk at a time: with streamCount 512,
                                    // the second chunk's first byte hits index 512 and the buffer
                                    // becomes 1024 bytes.
                                    if (target == pcmBuffer.length) {
                                        byte[] allData = new byte[streamCount * (chunkCount + 1)];
                                        System.arraycopy(pcmBuffer, 0, allData, 0, pcmBuffer.length);
                                        pcmBuffer = allData;
                                    }

                                    pcmBuffer[target] = aviFrames[i2 + 5 + i];
                                }
                                chunkCount++;
                            }
                            tagMatch = 0;
                        }
                    } else {
                        tagMatch = 0;
                    }
                    lastMatch = i2;
                }
            }

            // Plays only when at least one chunk was collected.
            if (chunkCount != 0) {
                playAudio(pcmBuffer, audioFormat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a cached clip into memory, parses its header and starts frame drawing and audio
     * playback.
     */
    private void loadAviFile(String path){
        File aviFile = new File(path);
        // File.length gives 0 for a missing file, so a missing or empty file only logs and
        // returns.
        int fileSize = (int) aviFile.length();
        if (fileSize < 1) {
            Log.e(logTag, "get avi file fail, size < 1");
            return;
        }

        aviData = new byte[fileSize];
        try {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(aviFile));
            // The whole file is read with a single read call.
            stream.read(aviData, 0, aviData.length);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (aviData != null && aviData.length > 0) {
            // Header fields are little-endian: frame count at 48..51, audio format byte at 312,
            // timing value at 32..35.
            frameCount = bytesToInt(Arrays.copyOfRange(aviData, 48, 52));
            audioFormat = bytesToInt(Arrays.copyOfRange(aviData, 312, 313));
            durationBytes = Arrays.copyOfRange(aviData, 32, 36);
            // The timing value is divided by 1000 to give the timer period: 66666 becomes a 66 ms
            // interval.
            frameInterval = bytesToInt(durationBytes) / 1000;

            // The frame index is built only while no index exists, which after a resetPlayback is
            // always the case.
            if (frameOffsets == null) {
                frameOffsets = new int[frameCount];
                frameSizes = new int[frameCount];
                indexFrames(aviData);
            }

            // A daemon timer draws frame after frame from now on; a period of 0 would be rejected
            // by schedule, so no timer is started.
            if (frameTimer == null && frameInterval > 0) {
                frameTimer = new Timer(true);
                frameTimer.schedule(new FrameTask(), 0, frameInterval);
            }

            // Audio is parsed and played on its own thread so the blocking AudioTrack writes never
            // hold up frame drawing.
            if (playThread == null || playThread.getState() == Thread.State.TERMINATED) {
                playThread = new Thread(this::parseAviAudio);
                playThread.start();
            }
        }
    }

    /**
     * Releases audio first, then queues MSG_RESET_AVI to clear video state on the handler's
     * thread.
     */
    private void finishAviPlayback() {
        releaseAudioTrack();
        setOverAVI();
    }

    /**
     * Maps i bytes of G.711 through codeTable, writing each 16-bit value high byte first, so the
     * output must hold 2 * i bytes.
     */
    public void mapSamples(final byte[] byteArray, final int i, final byte[] byteArray2) {
        int temp = 0;
        for (int index = 0; index < i; index++) {
            int value = codeTable[byteArray[index] & 255];
            byteArray2[temp++] = (byte) ((value >> 8) & 0xff);
            byteArray2[temp++] = (byte) (value & 0xff);
        }
    }

    /**
     * Lets callers on any thread stop playback through the handler.
     */
    public void sendStopAvi() {
        Message message = new Message();
        message.what = MSG_STOP_AVI;
        handler.sendMessage(message);
    }

    /**
     * Reads any number of bytes as an unsigned little-endian value: {0x10, 0x02} gives 16 + 512 =
     * 528; beyond four bytes the shifts wrap.
     */
    public int bytesToInt(final byte[] byteArray) {
        int value = 0;
        for (int i = 0; i < byteArray.length; i++) {
            int shift = byteArray[i];
            value += (shift < 0 ? shift + 256 : shift) << (i * 8);
        }
        return value;
    }

    /**
     * After a 2 s delay appends the next page of rows and keeps the scroll place.
     */
    protected void scheduleListUpdate() {
        Log.e(logTag, "doUpdate list view");
        handler.postDelayed(this::updateEventList, 2000);
    }

    /**
     * Does nothing until the shared appState exists; it is called again from checkEventListReady,
     * which rebuilds the adapter with up to ten rows.
     */
    public void initLayout() {
        if (MyFrameLayout.appState == null) {
            return;
        }
        if (debugEnabled) Log.e(logTag, "EventPage initLayout");
        eventList = findViewById(R.id.ic_event_list);
        playLayout = findViewById(R.id.play_avi_layout);
        snapshotLayout = findViewById(R.id.show_snapshot_layout);
        playImage = findViewById(R.id.event_play_avi);
        playDateText = (TextView) playLayout.findViewById(R.id.date);
        refreshImage = findViewById(R.id.refresh_load);
        snapshotImage = findViewById(R.id.event_view);
        snapshotDateText = (TextView) snapshotLayout.findViewById(R.id.date);
        refreshImage.setOnClickListener(this);

        initAdapter();
        eventList.setAdapter(eventAdapter);
        eventList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Stores the visible-row count and last visible row for updateEventList and
            // onScrollStateChanged.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                setVisibleItemCount(EventPage.this, visibleItemCount);
                setLastVisibleItem(EventPage.this, firstVisibleItem + visibleItemCount - 1);
            }

            // When scrolling stops on the adapter's last row while the first event still has no
            // thumbnail, a delayed list update is scheduled.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (MyFrameLayout.appState == null || AppState.eventSettings.events.eventList == null) {
                    return;
                }

                if (AppState.eventSettings.events.eventList.size() == 0) {
                    return;
                }
                int itemsLastIndex = getAdapter(EventPage.this).getCount() - 1;
                if (scrollState == SCROLL_STATE_IDLE && getLastVisibleItem(EventPage.this) == itemsLastIndex &&
                        AppState.eventSettings.events.eventList.get(0).thumbnail == null) {
                    scheduleListUpdate();
                }
            }
        });
        // Row taps go to onEventItemClick, which reverses the row into an event index.
        eventList.setOnItemClickListener((adapter, view, position, id) -> onEventItemClick(adapter, view, position, id));
    }

    /**
     * Handles command replies by tag: 42 carries the event list, 1000 to 1999 carry one event's
     * thumbnail.
     */
    @Override
    public void onDataReceived(final int func, int tag, byte[] buf, int len) {
        // The reply is decoded with the platform default charset before JSON parsing.
        String tmp = new String(buf, 0, len);

        if (tag == 42) {
            if (debugEnabled) Log.e(logTag, "GET EVENT_LIST SUCCESS");
            AppLog.loginSuccess = false;
            AppLog.eventListPending = false;
            AppState.newEventFlag = "0";
            hidePageWaiting();
            // One model answers with an EventsConfig, and its event list is moved into
            // AppState.eventSettings; other models answer with a whole EventSettings.
            if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {

                AppState.pairEventsConfig = JsonUtils.parseCommand(tmp, EventsConfig.class);
                if (AppState.pairEventsConfig == null) {
                    return;
                }
                if (AppState.eventSettings == null) {
                    AppState.eventSettings = new EventSettings();
                }
                AppState.eventSettings.events.eventList.clear();
                AppState.eventSettings.events.eventList = AppState.pairEventsConfig.events.eventList;
            } else {
                EventSettings parsedEvents = JsonUtils.parseCommand(tmp, EventSettings.class);
                if (parsedEvents == null) {
                    return;
                }
                AppState.eventSettings = parsedEvents;
            }
            if (debugEnabled) Log.e(logTag, "eventListData size=" + AppState.eventSettings.events.eventList.size());
            // Dates are rewritten from yyyyMMddHHmmss to yyyy/MM/dd HH:mm:ss; a date that fails to
            // parse is left as it was.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            for (int i = 0; i < AppState.eventSettings.events.eventList.size(); i++) {
                Date d02;
                try {
                    d02 = df1.parse(AppState.eventSettings.events.eventList.get(i).date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    d02 = null;
                }
                if (d02 != null)
                    AppState.eventSettings.events.eventList.get(i).date = df2.format(d02);
            }

            // Queues MSG_CHECK_EVENT_LIST_READY, which shows an error for an empty list or
            // rebuilds the adapter.
            setOverEventList();

            // The device name is used for registration when listenPort is below 50000 and duid is
            // shorter than 64 characters; otherwise duid itself is used.
            if (AppState.listenPort < 50000 && AppState.duid.length() < 64) {
                mainFrame.getEpns().registerDevice(MyFrameLayout.appState.getDeviceName(), AppState.username, AppState.password);
            } else {
                mainFrame.getEpns().registerDevice(AppState.duid, AppState.username, AppState.password);
            }

            post(this::hideToolbar);

        } else if (tag >= 1000 && tag < 2000) {
            setGetEventsSnapshotOverNew(buf, tag - 1000);
        }
    }

    /**
     * Shows the player and opens the clip cached for the current position.
     */
    protected void playEventAvi() {
        hidePageWaiting();
        String aviPath = null;
        String aviFileName = null;
        if (debugEnabled) Log.e(logTag, "play event AVI");
        playLayout.setVisibility(View.VISIBLE);
        playImage.setVisibility(View.VISIBLE);
        refreshImage.setVisibility(View.GONE);
        // Returns once the player is visible but before any file access if no event is selected or
        // the event data is missing.
        if (position < 0 || MyFrameLayout.appState == null || AppState.eventSettings == null || AppState.eventSettings.events == null) {
            return;
        }

        if (position > AppState.eventSettings.events.eventList.size()) {
            return;
        }

        playDateText.setText(AppState.eventSettings.events.eventList.get(position).date);

        aviFileName = AppState.eventSettings.events.eventList.get(position).recPath;
        // The name is the device name without its first six characters, a dash and the last path
        // segment of recPath; storeAviAndPlay and showAviOrSnapshot build the same name.
        aviPath = getContext().getFilesDir() + aviDirName + MyFrameLayout.appState.getDeviceName().substring(6) + "-" + aviFileName.substring(aviFileName.lastIndexOf("/") + 1, aviFileName.length());

        AppLog.aviReading = true;
        if (debugEnabled) Log.e(logTag, "startReadAVIFile, path = " + aviPath);
        loadAviFile(aviPath);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Resends the last file request after a reload, but only if a path was recorded by
     * showAviOrSnapshot.
     */
    public void refreshEventFile() {
        if (debugEnabled) Log.e(logTag, "refresh getEventFile, eventFilePath=" + eventFilePath);
        if (eventFilePath != null && eventFilePath.length() > 0) {
            EventFileRequest request = new EventFileRequest(AppState.duid, position, eventFilePath);
            String queryURL = JsonUtils.toJson(request);

            lifeManager.getEventFile(queryURL);
            showWaitingByType(1);
        }
    }

    /**
     * Returning false lets the Handler's own handleMessage run after this one.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HIDE_WAIT: {
                hidePageWaiting();
                break;
            }

            case MSG_SHOW_ERROR_MSG: {
                if (debugEnabled) Log.e(logTag, "MSG_SHOW_ERROR_MSG");
                showError(getResources().getString(R.string.ic_checkNoEventOrNotSupport_msg));
                break;
            }

            case MSG_CHECK_EVENT_LIST_READY: {
                checkEventListReady();
                break;
            }

            // A negative index is ignored; otherwise the page is marked as playing and the frame's
            // buttons and top bar are hidden before the event is opened.
            case MSG_SHOW_AVI_OR_SHOWNAIL: {
                position = msg.arg1;
                if (position < 0) {
                    break;
                }
                AppLog.aviPlaying = true;
                mainFrame.rightButton.setEnabled(false);
                mainFrame.rightButton.setVisibility(View.GONE);
                mainFrame.topBar.setVisibility(View.GONE);
                showAviOrSnapshot();
                break;
            }

            case MSG_STORE_AVI_DONE: {
                playEventAvi();
                break;
            }

            case MSG_STOP_AVI: {
                stopAviPlayback();
                break;
            }

            case MSG_RESET_AVI: {
                resetPlayback();
                break;
            }

            case MSG_SHOW_SNAPSHOT: {
                showSnapshot();
                break;
            }

            case MSG_GET_AVI_FILE_FAIL: {
                get_avi_fail();
                break;
            }

            default:
                break;
        }
        return false;
    }

    /**
     * Clears the held list and sends a "get" with tag 42; the reply comes back through
     * onDataReceived, and one model uses pairEventsConfig with the pair's selectNumber.
     */
    public void refreshEventList() {
        if (debugEnabled)
            Log.e(logTag, "refresh EventList");

        if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
            if (AppState.pairEventsConfig == null) {
                AppState.pairEventsConfig = new EventsConfig();
            }
            AppState.pairEventsConfig.pair.selectNumber = AppState.pairConfig.pair.selectNumber;
            AppState.pairEventsConfig.events.eventList.clear();

            sendCustomCommand("get", AppState.pairEventsConfig, 42);
        } else {
            if (AppState.eventSettings == null) {
                AppState.eventSettings = new EventSettings();
            }
            AppState.eventSettings.events.eventList.clear();

            sendCustomCommand("get", AppState.eventSettings, 42);
        }
        showWaitingByType(1);
    }

    /**
     * Reverses the array in place and returns the same array, so callers see the given bytes
     * changed.
     */
    public byte[] reverseBytes(byte[] bytes) {

        if (bytes == null) {
            return null;
        }

        int i = 0;
        int j = bytes.length - 1;
        byte tmp;

        while (j > i) {
            tmp = bytes[j];
            bytes[j] = bytes[i];
            bytes[i] = tmp;
            j--;
            i++;
        }

        return bytes;
    }

    /**
     * Shows the selected event's date and stored thumbnail in the snapshot layout.
     */
    public void showSnapshot() {
        BitmapFactory.Options options;
        // The layout is made visible before the position check, so with no selection it appears
        // empty.
        snapshotLayout.setVisibility(View.VISIBLE);
        if (position < 0) {
            return;
        }
        if (debugEnabled) Log.e(logTag, "date=" + AppState.eventSettings.events.eventList.get(position).date);
        snapshotDateText.setText(AppState.eventSettings.events.eventList.get(position).date);

        options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel, half of the default ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            // Any exception while decoding, including a missing thumbnail, leaves the previous
            // image in place.
            snapshotImage.setImageBitmap(BitmapFactory.decodeByteArray(AppState.eventSettings.events.eventList.get(
                    position).thumbnail, 0, AppState.eventSettings.events.eventList.get(position).thumbnail.length,
                    options));
        } catch (Exception e) {
        }
    }

    /**
     * An empty list queues the error message; otherwise initLayout rebuilds the adapter from the
     * new data.
     */
    protected void checkEventListReady() {
        if (AppState.eventSettings.events.eventList.size() == 0) {
            Message msg2 = Message.obtain();
            msg2.arg1 = 0;
            msg2.what = MSG_SHOW_ERROR_MSG;
            handler.sendMessage(msg2);
        } else {
            initLayout();
        }
    }

    /**
     * The refresh button plays the cached clip when no file fetch is under way, and resends the
     * selection while one is.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.refresh_load) {
            if (!AppLog.eventFileFetching) {
                playEventAvi();
            } else {
                refreshSnapshot();
            }
        }
    }

    /**
     * Leaving while a clip plays only stops it and stays on the list; otherwise the page is torn
     * down and the live connection is restored.
     */
    @Override
    public void onPageLeave() {
        if (!AppLog.aviPlaying) {
            mainFrame.leftButton.setEnabled(false);
            AppLog.sensorEnabled = true;
            AppLog.landscape = false;
            setAction(getContext(), "action.orientation.sensor");
            hidePageWaiting();

            // The instance and event list are cleared so a later visit starts from a fresh fetch.
            clearInstance();
            if (AppState.eventSettings != null && AppState.eventSettings.events.eventList != null) {
                AppState.eventSettings.events.eventList.clear();
            }

            // liveState 2 reconnects the device through mainFrame and refreshes a LiveView if one
            // is showing; either branch leaves liveState at 1.
            if (AppState.liveState == 2) {
                AppState.liveState = 1;
                if (mainFrame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
                    ((LiveView) mainFrame.pageFlipper.getCurrentView()).updateConnectState();
                }

                mainFrame.connectDevice(lifeManager, AppState.duid, "VENDOR",
                        "www.vendorcloud.example", AppState.deviceMac, AppState.username, AppState.password);
            } else {
                AppState.liveState = 1;
                if (AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC") || AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                        if (AppState.onlineConfig == null) {
                            AppState.onlineConfig = new OnlineConfig();
                        }

                        sendCustomCommand("get", AppState.onlineConfig, 50);

                    } else {
                        sendCustomCommand("do", AppState.pairConfig, 40);
                    }
                } else {
                    // RTSP starts at once when a stream path is already known; otherwise the AV
                    // settings are requested first with tag 12.
                    AvSettings tmp = AppState.avSettings;
                    if (tmp != null && !tmp.av.rtspPath1.equals("")) {
                        mainFrame.startRtsp(MyFrameLayout.appState);
                    } else {
                        sendCustomCommand("get", AppState.avSettings, 12);
                    }
                }
            }
            setAction(getContext(), "action.back");
            AppLog.pageIndex = -1;
            mainFrame.topBar.setVisibility(View.GONE);
        } else {
            // The top bar is shown again only when newEventFlag is "1".
            sendStopAvi();
            if (AppState.newEventFlag.equals("1")) {
                mainFrame.topBar.setVisibility(View.VISIBLE);
            }
            styleButton(mainFrame.rightButton, R.drawable.m_top_refresh, 0, true);
        }
    }

    /**
     * Decides between snapshot and clip for the event at position, playing a cached clip or
     * fetching it and trimming the cache.
     */
    protected void showAviOrSnapshot() {
        String aviFileName;
        String tmpPath, filePath;
        boolean isAlreadyInPhone = false;
        int delet_index = 0;
        synchronized (eventList) {
            eventList.setVisibility(View.GONE);
        }
        aviFileName = AppState.eventSettings.events.eventList.get(position).recPath;
        // A snapshot is shown only when the event has an image path and no recording path.
        if (!AppState.eventSettings.events.eventList.get(position).imgPath.equals("") &&
                aviFileName.length() < 1) {
            if (debugEnabled) Log.e(logTag, "show snapshot");
            hidePageWaiting();
            setOverSnapshot();
        } else {
            if (debugEnabled) Log.e(logTag, "show avi");
            tmpPath = getContext().getFilesDir().toString() + "//EventAvi/";
            filePath = aviFileName;

            File Dir = new File(tmpPath);

            if (!Dir.exists()) {
                Dir.mkdir();
            }

            if (debugEnabled) Log.e(logTag, "ori path = " + filePath);
            if (debugEnabled) Log.e(logTag, "Dir = " + Dir.getAbsolutePath().toString());
            // The cache listing is searched for a file whose path contains the expected
            // device-and-clip name.
            File[] dir = Dir.listFiles();
            if (debugEnabled) Log.e(logTag, "dir.length = " +dir.length);
            for (int i = 0; i < dir.length; i++) {
                if (debugEnabled) Log.e(logTag, "dir[" + i + "].getAbsolutePath() = " +dir[i].getAbsolutePath());
                if (dir[i].getAbsolutePath().contains(MyFrameLayout.appState.getDeviceName().substring(6) + "-" + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()))) {
                    isAlreadyInPhone = true;
                    if (debugEnabled) Log.e(logTag, "file isAlreadyInPhone");
                    break;
                }
            }

            if (!isAlreadyInPhone) {
                // With 20 or more files cached, the oldest one by the time fields in its name is
                // deleted before fetching.
                if (dir.length >= 20) {
                    if (debugEnabled) Log.e(logTag, "control max file 20, delete old avi");
                    // After splitting on "-", part 0 is the device part and parts 1..5 are read as
                    // year, month, day, hour and minute.
                    String[] cut = dir[0].getName().split("-");
                    if (debugEnabled) {
                        Log.e(logTag, "dir[0].getName() = " + dir[0].getName());
                        Log.e(logTag, "cut[0] = " + cut[0]);
                    }
                    if (cut != null && cut.length >= 6) {
                        int year = Integer.parseInt(cut[1]);
                        int month = Integer.parseInt(cut[2]);
                        int day = Integer.parseInt(cut[3]);
                        int hour = Integer.parseInt(cut[4]);
                        int minute = Integer.parseInt(cut[5]);
                        // Time in minutes with 30-day months: year 1, month 2, day 3, hour 4,
                        // minute 5 gives 518400 + 86400 + 4320 + 240 + 5 = 609365.
                        int minTime = year * 60 * 24 * 30 * 12 + month * 60 * 24 * 30 + day * 60 * 24 + hour * 60 + minute;
                        for (int j = 1; j < dir.length; j++) {
                            cut = dir[j].getName().split("-");
                            if (debugEnabled) {
                                Log.e(logTag, "dir[0].getName() = " + dir[0].getName());
                                Log.e(logTag, "cut[0] = " + cut[0]);
                            }
                            if (cut != null && cut.length >= 6) {
                                year = Integer.parseInt(cut[1]);
                                month = Integer.parseInt(cut[2]);
                                day = Integer.parseInt(cut[3]);
                                hour = Integer.parseInt(cut[4]);
                                minute = Integer.parseInt(cut[5]);
                                int time = year * 60 * 24 * 30 * 12 + month * 60 * 24 * 30 + day * 60 * 24 + hour * 60 + minute;
                                if (time < minTime) {
                                    delet_index = j;
                                    minTime = time;
                                    if (debugEnabled) Log.e(logTag, "get dele_index=" + delet_index);
                                    if (debugEnabled) Log.e(logTag, "delet file=" + dir[delet_index].getAbsolutePath());
                                }
                            } else {
                                // A cached name without at least six dash-separated parts ends the
                                // method: nothing is deleted or fetched.
                                return;
                            }
                        }
                    } else {
                        return;
                    }

                    dir[delet_index].delete();
                }

                // eventFileFetching steers onClick and loadData toward resending this request; the
                // file arrives through setAVIFile or setAVIFileFail.
                AppLog.eventFileFetching = true;
                eventFilePath = AppState.eventSettings.events.eventList.get(position).recPath;
                if (eventFilePath != null && eventFilePath.length() > 0) {
                    EventFileRequest request = new EventFileRequest(AppState.duid, position, eventFilePath);
                    String queryURL = JsonUtils.toJson(request);

                    showWaitingByType(1);
                    lifeManager.getEventFile(queryURL);
                    return;
                }
            } else {
                // Plays a clip already in the cache with no network request.
                playEventAvi();
            }
        }
    }

    /**
     * A fresh login or a push launch reloads the list; otherwise a fetch that was under way is
     * resent.
     */
    @Override
    public void loadData() {
        if (AppLog.loginSuccess || AppState.pushLaunchFlag.equals("1")) {
            if (debugEnabled) Log.e(logTag, "Login success to Refresh Event List");
            refreshEventList();
        } else if (AppLog.eventFileFetching) {
            refreshEventFile();
        }
    }

    /**
     * Receives the fetched clip bytes and hands them to storeAviAndPlay.
     */
    public void setAVIFile(final byte[] res) {
        storeAviAndPlay(res);
    }

    /**
     * Routes the failure through the handler so the refresh button is shown from the page's
     * thread.
     */
    public void setAVIFileFail() {
        Message msg = new Message();
        msg.what = MSG_GET_AVI_FILE_FAIL;
        handler.sendMessage(msg);
    }

    @Override
    public void setBtnStyle(int viewId) {
        styleButton(mainFrame.leftButton, R.drawable.m_back, 0, true);
        styleButton(mainFrame.rightButton, R.drawable.m_top_refresh, 0, true);
    }

    /**
     * Stores a thumbnail for event p, ignoring indexes outside the list, and debounces the adapter
     * refresh.
     */
    public void setGetEventsSnapshotOverNew(final byte[] res, final int p) {
        if (p < 0) {
            return;
        }

        if (AppState.eventSettings.events.eventList != null) {
            if (AppState.eventSettings.events.eventList.size() > p) {
                // A copy is stored, so the caller may reuse its buffer.
                AppState.eventSettings.events.eventList.get(p).thumbnail = res.clone();
            }
        }

        // Cancels the queued refresh before reposting it, so only one is ever pending.
        if (EventPage.snapshotScheduled) {
            handler.removeCallbacks(refreshRunnable);
        }
        EventPage.snapshotScheduled = true;
        handler.postDelayed(refreshRunnable, 500);
    }

    /**
     * Sends MSG_RESET_AVI; the timer thread uses it to end playback.
     */
    public void setOverAVI() {
        Message msg = new Message();
        msg.what = MSG_RESET_AVI;
        handler.sendMessage(msg);
    }

    /**
     * Lets the network reply path run checkEventListReady through the handler.
     */
    public void setOverEventList() {
        Message msg = new Message();
        msg.what = MSG_CHECK_EVENT_LIST_READY;
        handler.sendMessage(msg);
    }

    /**
     * Sends MSG_SHOW_SNAPSHOT so showSnapshot runs on the handler's thread.
     */
    public void setOverSnapshot() {
        Message msg = new Message();
        msg.what = MSG_SHOW_SNAPSHOT;
        handler.sendMessage(msg);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.ic_menubar_events);
    }

    /**
     * Writes the fetched bytes to the cache file for the current event, then queues
     * MSG_STORE_AVI_DONE to play it.
     */
    public void storeAviAndPlay(byte[] data) {
        if (position < 0) {
            return;
        }

        if (debugEnabled) Log.e(logTag, "storeAVIandPlay");
        String tempFileName = AppState.eventSettings.events.eventList.get(position).recPath;
        // Same name rule as playEventAvi, so the file written here is the one read back there.
        File file = new File(getContext().getFilesDir() + aviDirName,
                MyFrameLayout.appState.getDeviceName().substring(6) + "-" + tempFileName.substring(tempFileName.lastIndexOf("/") + 1, tempFileName.length()));

        if (debugEnabled) Log.e(logTag, "storeAVIandPlay, file path=" + file.getPath());
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The done message is sent even if writing failed; loadAviFile then returns early on a
        // missing or empty file.
        Message msg = new Message();
        msg.what = MSG_STORE_AVI_DONE;
        handler.sendMessage(msg);
    }

    @Override
    public void updatePage() {
        AppLog.pageIndex = getPageIndex(getClass().getSimpleName());
    }

    @Override
    public void onSave() {
        AppLog.loginSuccess = true;
        refreshEventList();
    }
}
