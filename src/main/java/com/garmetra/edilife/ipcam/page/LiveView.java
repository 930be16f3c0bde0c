package com.garmetra.edilife.ipcam.page;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.audio.AudioStreamer;
import app.device.model.DeviceIdRequest;
import app.device.model.JsonUtils;
import app.device.store.DeviceInfo;
import app.model.AppLog;
import app.model.AppState;
import app.model2.AvSettings;
import app.model2.DeviceStateModel;
import app.model2.EventSettings;
import app.settings.OnlineConfig;
import app.settings.ResolutionConfig;
import app.settings.SettingsBundle;

/**
 * The live page, child 0 of the MainFrame: connect and login state, the video drawn on
 * live_OwnTextureView, resolution and dewarp switches, talk-back, snapshot, and the buttons to the
 * settings (top right) and event pages. Pan/tilt is swiped on the video.
 */
public class LiveView extends MyFrameLayout implements View.OnClickListener {

    private static final String HD = "1280x720", SD = "640x360";
    // No frame for this long while streaming stops the stream and offers a refresh.
    private static final long FRAME_TIMEOUT = 10000;

    private String tag = "LiveView";
    private Boolean debug = false;

    public View rootView;
    private MainFrame mainFrame;
    private LifeManager lifeManager;
    private live_OwnTextureView videoView;
    private View connectingView, controlBar;
    private ImageButton refreshButton, dewarpButton, micButton, snapshotButton, musicButton;
    private Button resolutionButton;
    private ImageView ptzIcon;

    private AudioStreamer recordObj = new AudioStreamer();
    private boolean micOn = false;
    private MediaCodec videoCodec;
    private Bitmap lastFrame;
    private Timer disconnectTimer;
    private volatile long lastFrameTime;
    // The store value a resolution or dewarp change replaced, put back when the device refuses it.
    private Object previousValue;

    public LiveView(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        this.lifeManager = lifeManager;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.ic_live_view, this, true);
        videoView = findViewById(R.id.ic_live_video);
        connectingView = findViewById(R.id.ic_live_connecting);
        controlBar = findViewById(R.id.ic_live_controls);
        refreshButton = findViewById(R.id.ic_live_refresh);
        resolutionButton = findViewById(R.id.ic_live_resolution);
        dewarpButton = findViewById(R.id.ic_live_dewarp);
        micButton = findViewById(R.id.ic_live_mic);
        snapshotButton = findViewById(R.id.ic_live_snapshot);
        musicButton = findViewById(R.id.ic_live_music);
        ptzIcon = findViewById(R.id.ic_live_ptz);
        refreshButton.setOnClickListener(this);
        resolutionButton.setOnClickListener(this);
        dewarpButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        findViewById(R.id.ic_event).setOnClickListener(this);
        AppLog.audioOn = true;
        setControlButtonsEnabled(false);
        updateConnectState();
    }

    private static boolean isModel(String... models) {
        for (String model : models) {
            if (AppState.modelName.equalsIgnoreCase(model)) return true;
        }
        return false;
    }

    private static boolean isSingleProfile() {
        return isModel("IC-3140W", "IC-3116W");
    }

    private static boolean isDewarpModel() {
        return isModel("IC-5150W", "IC-5160GC", "IC-5170SC");
    }

    private static boolean isPairModel() {
        return isModel("IC-6220DC", "IC-6230DC", "IC-3210W");
    }

    @Override
    public void onClick(View v) {
        if (v == refreshButton) {
            AppLog.retryCount = 0;
            AppState.liveState = 1;
            updateConnectState();
            MainFrame.handler.sendEmptyMessage(6);
        } else if (v == resolutionButton) {
            changeResolution();
        } else if (v == dewarpButton) {
            changeDewarpMode();
        } else if (v == micButton) {
            toggleMic();
        } else if (v == snapshotButton) {
            saveSnapshot();
        } else if (v.getId() == R.id.ic_event) {
            openEventPage();
        } else if (v == musicButton) {
            leaveLive(15);
        }
    }

    // ---- connection state ---------------------------------------------------------------

    /**
     * AppState.liveState is the live state: 1 connecting, 2 failed (refresh offered), 3
     * streaming, 4 stopped.
     */
    public void updateConnectState() {
        post(() -> {
            int state = AppState.liveState;
            connectingView.setVisibility(state == 1 ? VISIBLE : GONE);
            refreshButton.setVisibility(state == 2 ? VISIBLE : GONE);
            // the music page serves cameras whose login reply lists songs
            DeviceStateModel store = AppState.deviceState;
            musicButton.setVisibility(store != null && store.events.musicList != null
                    && !store.events.musicList.isEmpty() ? VISIBLE : GONE);
        });
    }

    public void showRefreshButton() {
        connectingView.setVisibility(GONE);
        refreshButton.setVisibility(VISIBLE);
    }

    public void setControlButtonsEnabled(boolean enabled) {
        resolutionButton.setEnabled(enabled);
        dewarpButton.setEnabled(enabled);
        micButton.setEnabled(enabled);
        snapshotButton.setEnabled(enabled);
    }

    /**
     * After login: PTZ support, the dewarp switch of the stream 2 models, the fisheye mode the
     * video view zooms by, and the resolution label.
     */
    public void refreshPage() {
        AppLog.ptzEnabled = AppState.deviceState.properties.supportPtz == 1;
        AppState.dewrapMode = AppState.deviceState.av.dewrapStream2;
        AppState.dewrapSettings.av.stream2 = AppState.deviceState.av.dewrapStream2;
        dewarpButton.setVisibility(isDewarpModel() ? VISIBLE : GONE);
        resolutionButton.setText(resolutionText());
        updateConnectState();
    }

    /**
     * The stream runs: the frame watchdog starts and live audio may play.
     */
    public void handleStartRtspSuccess(byte[] data, int size) {
        if (debug) Log.e(tag, "startRTSP reply = " + new String(data, 0, size));
        AppLog.audioAllowed = true;
        lastFrameTime = System.currentTimeMillis();
        startDisconnectTimer();
        updateConnectState();
    }

    private void startDisconnectTimer() {
        cancelDisconnectTimer();
        disconnectTimer = new Timer(true);
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (AppState.liveState == 3 && System.currentTimeMillis() - lastFrameTime > FRAME_TIMEOUT) {
                    // onStopRtspSuccess sees pendingRefresh and shows the refresh button.
                    AppLog.pendingRefresh = true;
                    lifeManager.stopRTSP(JsonUtils.toJson(new DeviceIdRequest(AppState.duid)));
                }
            }
        }, FRAME_TIMEOUT, FRAME_TIMEOUT / 2);
    }

    public void cancelDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    /**
     * A custom command of this page failed: a refused resolution or dewarp change is undone.
     */
    public void dispatchResult(int job, int customId, int ret) {
        if (debug) Log.e(tag, "custom command " + customId + " failed, ret=" + ret);
        if (previousValue == null) return;
        if (customId == 30) {
            setResolution((String) previousValue);
        } else if (customId == 32) {
            AppState.dewrapSettings.av.stream2 = (Integer) previousValue;
        }
        previousValue = null;
        AppLog.resolutionChange = false;
        AppState.modeChanging = false;
        post(() -> resolutionButton.setText(resolutionText()));
    }

    @Override
    public void onDataReceived(int job, int customId, byte[] data, int size) {
        String reply = new String(data, 0, size);
        if (customId == 12) {
            if (isPairModel()) {
                AppState.pairAvSettings = JsonUtils.parseCommand(reply, SettingsBundle.class);
                if (AppState.pairAvSettings == null) return;
                setResolution(AppState.pairAvSettings.av.resolution);
            } else {
                // A reply that does not parse keeps the last settings, so later requests still
                // have an object to send.
                AvSettings parsed = JsonUtils.parseCommand(reply, AvSettings.class);
                if (parsed == null) return;
                AppState.avSettings = parsed;
                AppState.stream1Settings.av.resolution1 = AppState.avSettings.av.resolution1;
                AppState.stream2Settings.av.resolution2 = AppState.avSettings.av.resolution2;
            }
            post(() -> resolutionButton.setText(resolutionText()));
            mainFrame.startRtsp(appState);
        } else if (customId == 30 || customId == 32) {
            // The device holds the new resolution or dewarp mode: read the stream settings again
            // and restart the stream.
            if (customId == 32) {
                AppState.dewrapMode = AppState.dewrapSettings.av.stream2;
                AppState.deviceState.av.dewrapStream2 = AppState.dewrapSettings.av.stream2;
                AppState.modeChanging = false;
                AppLog.modeChangePending = false;
            }
            previousValue = null;
            AppLog.resolutionChange = false;
            requestStreamSettings();
        } else if (customId == 50) {
            AppState.onlineConfig = JsonUtils.parseCommand(reply, OnlineConfig.class);
            sendCustomCommand("do", AppState.pairConfig, 40);
        } else if (customId == 40) {
            requestStreamSettings();
        }
    }

    private void requestStreamSettings() {
        if (isPairModel()) {
            if (AppState.pairAvSettings == null) AppState.pairAvSettings = new SettingsBundle();
            sendCustomCommand("get", AppState.pairAvSettings, 12);
        } else {
            sendCustomCommand("get", AppState.avSettings, 12);
        }
    }

    // ---- video ----------------------------------------------------------------------------

    /**
     * Formats 0 (bitmap) and 1 (JPEG) are decoded and drawn on the video view; 2 (H.264) goes
     * through a decoder that renders to the view's surface.
     */
    public void onFrameReceived(byte[] data, int size, int format, int streamId, int width, int height, long timestamp) {
        lastFrameTime = System.currentTimeMillis();
        if (format == 2) {
            decodeH264(data, size, width, height);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, size);
        if (bitmap == null) return;
        lastFrame = bitmap;
        AppLog.drawOnce = true;
        setVideoSize(bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = videoView.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, videoView.getWidth(), videoView.getHeight()), null);
            videoView.unlockCanvasAndPost(canvas);
        }
    }

    private void setVideoSize(int width, int height) {
        if (videoView.getBmpWidth() != width || videoView.getBmpHieght() != height) {
            videoView.setBmpSize(width, height);
            videoView.post(() -> videoView.computeScale());
        }
    }

    private synchronized void decodeH264(byte[] data, int size, int width, int height) {
        try {
            if (videoCodec == null) {
                if (!videoView.isAvailable()) return;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                videoCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                videoCodec.configure(format, new Surface(videoView.getSurfaceTexture()), null, 0);
                videoCodec.start();
                setVideoSize(width, height);
            }
            int input = videoCodec.dequeueInputBuffer(10000);
            if (input >= 0) {
                ByteBuffer buffer = videoCodec.getInputBuffer(input);
                buffer.clear();
                buffer.put(data, 0, size);
                videoCodec.queueInputBuffer(input, 0, size, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int output = videoCodec.dequeueOutputBuffer(info, 0);
            while (output >= 0) {
                videoCodec.releaseOutputBuffer(output, true);
                output = videoCodec.dequeueOutputBuffer(info, 0);
            }
            AppLog.drawOnce = true;
        } catch (Exception e) {
            e.printStackTrace();
            releaseVideoCodec();
        }
    }

    public synchronized void releaseVideoCodec() {
        if (videoCodec != null) {
            try {
                videoCodec.stop();
                videoCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoCodec = null;
        }
    }

    public void setLandscapeView(boolean keepZoom) {
        AppLog.portrait = false;
        AppLog.landscape = true;
        applyOrientation(keepZoom);
    }

    public void setPortraitView(boolean keepZoom) {
        AppLog.portrait = true;
        AppLog.landscape = false;
        controlBar.setVisibility(VISIBLE);
        applyOrientation(keepZoom);
    }

    private void applyOrientation(boolean keepZoom) {
        if (!keepZoom) {
            videoView.post(() -> videoView.computeScale());
        }
    }

    /**
     * In landscape a touch on the video shows or hides the controls.
     */
    public void onTouchControl() {
        if (AppLog.landscape) {
            controlBar.setVisibility(controlBar.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }

    /**
     * Shows the direction just sent by a swipe (live_OwnTextureView): 0 up, 1 down, 2 left,
     * 3 right, 4 up-left, 5 down-left, 6 up-right, 7 down-right.
     */
    public void setPtzIcon(int direction) {
        int[] degrees = {-90, 90, 180, 0, -135, 135, -45, 45};
        if (direction < 0 || direction >= degrees.length) return;
        ptzIcon.setRotation(degrees[direction]);
        ptzIcon.setVisibility(VISIBLE);
        ptzIcon.removeCallbacks(hidePtzIcon);
        ptzIcon.postDelayed(hidePtzIcon, 1000);
    }

    private final Runnable hidePtzIcon = () -> ptzIcon.setVisibility(GONE);

    public void showNewEventIcon() {
        post(() -> mainFrame.newNotifyIcon.setVisibility(VISIBLE));
    }

    // ---- resolution and dewarp ------------------------------------------------------------

    private String resolutionText() {
        if (isSingleProfile()) return AppState.stream1Settings.av.resolution1;
        if (isDewarpModel()) return AppState.stream2Settings.av.resolution2;
        if (isPairModel()) return AppState.resolutionConfig == null ? "" : AppState.resolutionConfig.av.resolution;
        return AppState.streamProfile == 3 ? AppState.avSettings.av.resolution1 : AppState.avSettings.av.resolution2;
    }

    private void setResolution(String resolution) {
        if (isSingleProfile()) {
            AppState.stream1Settings.av.resolution1 = resolution;
        } else if (isDewarpModel()) {
            AppState.stream2Settings.av.resolution2 = resolution;
        } else {
            if (AppState.resolutionConfig == null) AppState.resolutionConfig = new ResolutionConfig();
            AppState.resolutionConfig.av.resolution = resolution;
        }
    }

    /**
     * Toggles between HD and SD. The stream is stopped; MainFrame.onStopRtspSuccess then sends the
     * new resolution (30) and its reply restarts the stream. Other models switch between stream
     * profiles 3 and 1 (kept in the database) and reconnect.
     */
    private void changeResolution() {
        AppLog.resolutionChange = true;
        AppLog.retryCount = 0;
        if (isSingleProfile() || isDewarpModel() || isPairModel()) {
            previousValue = resolutionText();
            setResolution(HD.equals(previousValue) ? SD : HD);
        } else {
            AppState.streamProfile = AppState.streamProfile == 3 ? 1 : 3;
            DeviceInfo device = mainFrame.getDataBase();
            if (device != null) {
                device.icStreamProfile = AppState.streamProfile;
                AppState.databaseManager.updateDevice(device);
            }
        }
        resolutionButton.setText(resolutionText());
        stopStream();
    }

    /**
     * Toggles the dewarp mode of stream 2 between the fisheye view (4) and the dewarped view (0).
     */
    private void changeDewarpMode() {
        previousValue = AppState.dewrapSettings.av.stream2;
        AppState.dewrapSettings.av.stream2 = AppState.dewrapSettings.av.stream2 == 4 ? 0 : 4;
        AppLog.modeChangePending = true;
        AppState.modeChanging = true;
        AppLog.retryCount = 0;
        stopStream();
    }

    private void stopStream() {
        setControlButtonsEnabled(false);
        showWaitingByType(1);
        cancelDisconnectTimer();
        lifeManager.stopRTSP(JsonUtils.toJson(new DeviceIdRequest(AppState.duid)));
    }

    // ---- talk-back --------------------------------------------------------------------------

    public AudioStreamer getRecordObj() {
        return recordObj;
    }

    /**
     * The button stays disabled until the device answers the start (150) or the stop (152).
     */
    private void toggleMic() {
        if (!micOn && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(mainFrame.activity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        micButton.setEnabled(false);
        micOn = !micOn;
        micButton.setImageResource(micOn ? R.drawable.ic_live_mic_on : R.drawable.ic_live_mic);
        if (micOn) {
            recordObj.start();
        } else {
            recordObj.stop();
        }
    }

    public void setMicEnable(boolean enabled) {
        micButton.setEnabled(enabled);
    }

    public void stopAudio() {
        if (micOn) {
            micOn = false;
            recordObj.stop();
        }
        micButton.setImageResource(R.drawable.ic_live_mic);
        micButton.setEnabled(true);
    }

    // ---- snapshot ---------------------------------------------------------------------------

    private void saveSnapshot() {
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            showError(getResources().getString(R.string.ic_function_snapshot_no_sdcard));
            return;
        }
        // An H.264 stream is decoded straight to the view's surface, so its frame is read back
        // from the view.
        Bitmap frame = videoCodec != null ? videoView.getBitmap() : lastFrame;
        if (frame == null) return;
        String name = AppState.deviceMac + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            showError(getResources().getString(R.string.ic_function_snapshot_save));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- leaving and coming back --------------------------------------------------------------

    /**
     * The other pages are portrait and work without the stream, which is stopped here; they
     * restart it when they go back.
     */
    private void leaveLive(int target) {
        AppLog.liveMode = false;
        stopAudio();
        cancelDisconnectTimer();
        lifeManager.stopRTSP(JsonUtils.toJson(new DeviceIdRequest(AppState.duid)));
        MainFrame.handler.sendEmptyMessage(11);
        mainFrame.activity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setNextPageAction(getContext(), target);
    }

    /**
     * The event page loads its list once it is in the flipper (the broadcast above is handled
     * before this post).
     */
    private void openEventPage() {
        AppLog.eventMode = true;
        AppLog.loginSuccess = true;
        AppState.eventSettings = new EventSettings();
        AppState.eventSettings.events.eventList.clear();
        mainFrame.newNotifyIcon.setVisibility(GONE);
        leaveLive(1);
        post(() -> {
            if (EventPage.getInstance() != null) EventPage.getInstance().loadData();
        });
    }

    public void pauseLive() {
        stopAudio();
        cancelDisconnectTimer();
        AppLog.audioAllowed = false;
    }

    public void resumeLive() {
        // A paired camera is not reconnected on resume (MainFrame shows its error state), so it
        // offers the refresh button instead of waiting.
        AppState.liveState = isPairModel() ? 2 : 1;
        updateConnectState();
    }

    /**
     * The frame is going back to the device list; the tunnel closing now is not reconnected.
     */
    public void leftLiveView() {
        AppState.returningToDeviceList = true;
        AppLog.liveMode = false;
        AppLog.drawOnce = false;
        stopAudio();
        cancelDisconnectTimer();
        releaseVideoCodec();
    }

    @Override
    public void setBtnStyle(int mode) {
        styleButton(mainFrame.leftButton, R.drawable.ic_door, VISIBLE, true);
        styleButton(mainFrame.rightButton, AppState.liveState == 2 ? R.drawable.m_top_setting_grey : R.drawable.m_top_setting,
                VISIBLE, AppState.liveState != 2);
        mainFrame.editButton.setVisibility(GONE);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(AppState.cameraName);
    }

    /**
     * The top right button opens the camera settings.
     */
    @Override
    public void onSave() {
        AppLog.inSettingPage = true;
        leaveLive(0);
    }

    @Override
    public void loadData() {
        requestStreamSettings();
    }

    @Override
    public void updatePage() {
        AppLog.liveMode = true;
        AppLog.eventMode = false;
        AppLog.currentPage = -1;
    }

    /**
     * The door button goes back to the device list.
     */
    @Override
    public void onPageLeave() {
        setAction(getContext(), "action.back2device");
    }
}
