/*
 * Runs the camera screen: a flipper of live and settings pages under a top bar and a waiting
 * overlay, driven by results from the device SDK and by local broadcasts from the pages. Results
 * from lifeManager enter through onJobResult, which sends failures to handleError and successes to
 * per-job callbacks. Most follow-up work is queued as numbered messages on the static MainHandler,
 * so connectDevice, onConnectCallback, onConnectSuccess, the login reply, parseLoginResponse and
 * message 0 run in that order. Connection and retry state is shared through static AppState and
 * AppLog fields, and reconnects stop once AppLog.retryCount exceeds 3. Incoming audio plays
 * through one AudioTrack, either written directly as PCM or decoded from AAC by a MediaCodec, and
 * video frames go to the live view. The constructor must load the device record before building
 * pages, and pauseView unregisters the broadcast receiver that resumeView registers again.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.epns.EPNSCls;
import com.garmetra.edilife.ipcam.HomeActivity;
import com.garmetra.sdk.LifeManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.audio.AudioStreamer;
import app.handler.WeakHandler;
import app.device.model.DeviceIdRequest;
import app.device.model.DeviceRule;
import app.device.model.JsonUtils;
import app.device.model.LoginRequest;
import app.device.store.DeviceInfo;
import app.dialog.ChangePasswordDialog;
import app.model.AppLog;
import app.model.AppState;
import app.model.EventRecord;
import app.model2.AvSettings;
import app.model2.DeviceStateModel;
import app.model2.EventSettings;
import app.model2.StartRtspRequest;
import app.model2.TunnelSettings;
import app.notification.NotificationHelper;
import app.defaults.DeviceDefaults;
import app.settings.DeviceConfig;
import app.settings.EventsConfig;
import app.settings.SettingsBundle;
import pages.PageFactory;

/**
 * Root view of the camera screen and itself a MyFrameLayout. Its page callbacks (onSave,
 * onPageLeave) forward to whichever page the flipper currently shows, and it is the click listener
 * for all four top-bar buttons.
 */
public class MainFrame extends MyFrameLayout implements View.OnClickListener {

    /**
     * Static so the static parseLoginResponse, running on a worker thread, can post to it. Each
     * new MainFrame replaces it, so messages reach the most recently constructed frame.
     */
    public static MainHandler handler;

    private AudioTrack mTrack;

    private Message pendingMessage;

    /**
     * Re-read from the decoder on every decodeAacAudio call; outputBuffers is indexed with the
     * output index the codec returns.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    public WaitingPage waitingPage;

    /**
     * Thread running parseLoginResponse for the latest login reply; messages 1, 2 and 3 interrupt
     * it and clear this field.
     */
    private Thread workerThread;

    public ViewFlipper pageFlipper;

    /**
     * All four buttons route through onClick; what each one does depends on the page currently
     * shown.
     */
    public ImageButton leftButton, rightButton, editButton, switchButton;

	public ImageView newNotifyIcon;

	public TextView titleText;

	private Animation inFromLeftAnim;
	private Animation inFromRightAnim;
	private Animation outToLeftAnim;
	private Animation outToRightAnim;

	public View topBar;

	private String tag = "MainFrame";

	/**
	 * Gates only the verbose logs; several Log.e calls elsewhere are unconditional.
	 */
	private Boolean debugEnabled = false;

	private EPNSCls epns = null;

	/**
	 * Set by pauseView and cleared by resumeView. While set, the stop-stream, disconnect and
	 * settings-page callbacks return before any reconnect, and handleError shows no retry error.
	 */
	public boolean viewPaused = false;

	/**
	 * handleAudioData releases the track only when this holds a format other than -1 that differs
	 * from the incoming one.
	 */
	private int audioFormat = -1;

    /**
     * Receives the local broadcasts registered in initPage and resumeView: pages use them to go
     * forward, back or to the device page, to show or hide the waiting overlay and to update the
     * PTZ icon, and push notifications arrive on the same path.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.next")) {
                onNextAction(intent);
            } else if (action.equals("action.back")) {
                startGoBackPrevious();
            } else if (action.equals("action.back2device")) {
                startBackToDevice();
            } else if (action.equals("com.garmetra.edilife.gcm.recv.pn")) {
                onGcmPush(intent);
            } else if (action.equals("action.show.waiting")) {
				// The overlay is shown only when the broadcast carries a "str" extra; without it
				// the broadcast changes nothing.
				String str = intent.getStringExtra("str");

				if (str != null) {
					waitingPage.showMessage(str);
				}
			} else if (action.equals("action.hide.waiting")) {
				if (waitingPage != null && waitingPage.getVisibility() == View.VISIBLE) {
					waitingPage.hide();
				}
			} else if (action.equals("action.show.ptz.icon")) {
				// The direction comes from AppLog, not from the intent; it travels as arg1 so
				// message 9 hands it to the live view on the handler's thread.
				Message msg = handler.obtainMessage(9);
				msg.arg1 = AppLog.ptzDirection;
				handler.sendMessage(msg);
			}
        }
    };

	/**
	 * Wall-clock times taken just before and after the last handleVideoData dispatch.
	 */
	long videoStartTime = 0;

	long videoEndTime = 0;

	/**
	 * Set when a track write blocks for more than half of the chunk's play time. The next
	 * handleAudioData call drops its chunk and clears the flag, so one chunk is skipped per slow
	 * write.
	 */
	private boolean audioSilent = false;

	/**
	 * handleAudioData stores the first chunk's receive time here and the gap to the second chunk
	 * in firstDataDelta; dataCounter counts those first two chunks and releaseAudioTrack resets
	 * it, so each new track measures again.
	 */
	private long firstDataTime = 0;

	private long firstDataDelta = 0;

	private int dataCounter = 0;

	private boolean audioReady = false;

	/**
	 * Set on the first decoded output buffer; from then on audioDelay keeps the value computed at
	 * that moment.
	 */
	private boolean codecStarted = false;

	/**
	 * Receive time of the chunk being decoded when the codec reported its output format;
	 * audioDelay is measured from it.
	 */
	private long lastPresentationTime = 0;

	/**
	 * (receive time of the first decoded chunk − lastPresentationTime) × pendingInputs, subtracted
	 * from AppLog.audioLatency before each decoded write. Example: a 30 ms gap with 2 pending
	 * inputs gives 60 ms, so a 200 ms latency waits only 140 ms.
	 */
	private long audioDelay = 0;

	/**
	 * Raised for each packet queued into the decoder and lowered for each PCM buffer taken out,
	 * giving the number of packets still inside the codec.
	 */
	private int pendingInputs = 0;

	private MediaCodec mMediacodec = null;
	private MediaFormat mediaFormat = null;
	/**
	 * startAacDecoder creates a decoder only for a mime starting with "audio/". sampleRate both
	 * configures the AAC format and, in decodeAacAudio, decides whether the track must be rebuilt.
	 */
	private String mime = "audio/mp4a-latm";
	private int sampleRate = 16000, channelCount = 2;

	/**
	 * Lookup for byteToHex, indexed by a 4-bit nibble from 0 to 15.
	 */
	private final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * Wall-clock times around each AudioTrack.write, used to detect a write that blocks too long.
	 */
	private long writeStartTime = 0;

	private long writeEndTime = 0;

	/**
	 * Last chunk size seen by writeAudioData; audioBufferSizeFor doubles it for the track buffer.
	 * Zero means unknown, in which case the platform minimum is used.
	 */
	private int audioBufferSize = 0;

	private int audioFrameCounter = 0;

    /**
     * Taken from HomeActivity.getInstance() when the frame is built; used for the application
     * context, orientation changes and badge updates.
     */
    public HomeActivity activity;

	private LifeManager lifeManager;

	public MainFrame(Context context, LifeManager lifeManager) {
        super(context);
        // Replacing the static handler here means any earlier MainFrame stops receiving messages
        // posted through MainFrame.handler.
        handler = new MainHandler(this);
        activity = HomeActivity.getInstance();
        this.lifeManager = lifeManager;
        // initPage needs the handler and activity set above, and the device's model that
        // getDataBase sets: addLiveViewPage runs inside it and, opened from a notification, reads it.
        getDataBase();
        initPage();
    }

	/**
	 * Returns the AudioTrack buffer size in bytes: formats 0, 2 and 3 start from the 16-bit mono
	 * platform minimum, 1 and 4 from the stereo one, and an unknown format stays -1 unless a chunk
	 * size is stored.
	 */
	private int audioBufferSizeFor(int nFormat, int freq) {
		int minBuffer = -1;
		switch (nFormat) {
		case 0:
			minBuffer = AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			break;
		case 1:
			minBuffer = AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			break;
		case 2:
			minBuffer = AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			break;
		case 3:
			minBuffer = AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			break;
		case 4:
			minBuffer = AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			// Storing 8192 first makes format 4 return 8192 × 2 = 16384 bytes whatever the
			// platform minimum is. The stored value also applies to later calls with other formats
			// until writeAudioData records a new chunk size.
			this.audioBufferSize = 8192;
			break;
		}

		// A known chunk size overrides the platform minimum. Example: a 640-byte chunk gives a
		// 1280-byte buffer. Format 3 uses the mono platform minimum until a chunk size has been stored.
		if (audioBufferSize != 0) {
			minBuffer = audioBufferSize * 2;
		}
		return minBuffer;
	}

	/**
	 * Maps the target from an "action.next" broadcast to a newly built page; select reaches only
	 * the three per-item pages 18, 19 and 20. Ids 10 and 11 and any unlisted id give null.
	 */
	private MyFrameLayout createPage(int target, int select) {
		MyFrameLayout page;
		switch (target) {
		case 0:
			page = PageFactory.createIpcamSettingPage(this, lifeManager);
			break;
		case 1:
			page = PageFactory.createEventPage(this, lifeManager);
			break;
		case 2:
			page = PageFactory.createSoundDetectionPage(this, lifeManager);
			break;
		case 3:
			page = PageFactory.createPushPage(this, lifeManager);
			break;
		case 4:
			page = PageFactory.createPushSoundPage(this);
			break;
		case 5:
			page = PageFactory.createAdvancePage(this, lifeManager);
			break;
		case 6:
			page = PageFactory.createDateTimePage(this, lifeManager);
			break;
		case 7:
			page = PageFactory.createGeofenceAPIPage(this, activity);
			break;
		case 8:
			page = PageFactory.createMailNotificationPage(this, lifeManager);
			break;
		case 9:
			page = PageFactory.createUSBSchedulePage(this, lifeManager);
			break;
		case 12:
			page = PageFactory.createEnvirSensorPage(this, lifeManager);
			break;
		case 13:
			page = PageFactory.createEnvirSensorHistoryPage(this, lifeManager);
			break;
		case 14:
			page = PageFactory.createCloudStoragePage(this, lifeManager);
			break;
		case 15:
			page = PageFactory.createMusicPage(this, lifeManager);
			break;
		case 16:
			page = PageFactory.createMotionDetectionPage(this, lifeManager);
			break;
		case 17:
			page = PageFactory.createSmartBridgePage(this, lifeManager);
			break;
		case 18:
			page = PageFactory.createSmartBridgePIRPage(this, lifeManager, select);
			break;
		case 19:
			page = PageFactory.createSmartBridgeEnvirPage(this, lifeManager, select);
			break;
		case 20:
			page = PageFactory.createSmartBridgeDoorPage(this, lifeManager, select);
			break;
		case 21:
			page = PageFactory.createSharePage(this);
			break;
		default:
			page = null;
			break;
		}
		return page;
	}

	/**
	 * Builds a streaming AudioTrack with a fresh session. Format 0 is 8000 Hz mono, 1 and 4 are
	 * 16000 Hz stereo, 2 and 3 are 16000 Hz mono; an unknown format leaves rate and channel mask
	 * at 0.
	 */
	private AudioTrack createPlaybackTrack(int nFormat) {
		int sample = 0;
		int channel = 0;
		switch (nFormat) {
		case 0:
			sample = 8000;
			channel = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 1:
			sample = 16000;
			channel = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		case 2:
			sample = 16000;
			channel = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 3:
			sample = 16000;
			channel = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 4:
			sample = 16000;
			channel = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		}

		// Sized through audioBufferSizeFor, so once a chunk size is known the buffer holds two
		// chunks; example: 640-byte chunks give a 1280-byte buffer.
		int minBuffer = audioBufferSizeFor(nFormat, sample);

		AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
		AudioFormat.Builder aBuilder = new AudioFormat.Builder();
		aBuilder.setChannelMask(channel);
		aBuilder.setSampleRate(sample);
		AudioFormat audioFormat = aBuilder.build();
		return new AudioTrack(attributes, audioFormat, minBuffer, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
	}

	// Same as createPlaybackTrack, but shares the session of the recorder for echo cancellation
	private AudioTrack createRecordTrack(int nFormat, int sessionId) {
		int sample = 0;
		int channel = 0;
		switch (nFormat) {
		case 0:
			sample = 8000;
			channel = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 1:
			sample = 16000;
			channel = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		case 2:
			sample = 16000;
			channel = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 3:
			sample = 16000;
			channel = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 4:
			sample = 16000;
			channel = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		}

		int minBuffer = audioBufferSizeFor(nFormat, sample);

		AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
		AudioFormat.Builder aBuilder = new AudioFormat.Builder();
		aBuilder.setChannelMask(channel);
		aBuilder.setSampleRate(sample);
		// Unlike createPlaybackTrack, this builder sets the encoding explicitly to
		// ENCODING_DEFAULT.
		aBuilder.setEncoding(AudioFormat.ENCODING_DEFAULT);
		AudioFormat audioFormat = aBuilder.build();
		// Passing the recorder's session id places playback in the microphone's audio session;
		// createAudioTrack picks this path only when the streamer reports echo-canceler support.
		return new AudioTrack(attributes, audioFormat, minBuffer, AudioTrack.MODE_STREAM, sessionId);
	}

	/**
	 * Replaces any running decoder with a new AAC decoder for nChl channels at the current
	 * sampleRate. If the rate has no AAC frequency index, createAacMediaFormat returns null and
	 * mMediacodec is left null.
	 */
	private void startAacDecoder(int nChl) {
		if (mMediacodec != null) {
			// Stop and release run under the codec's own monitor, the same lock releaseAudio
			// takes.
			synchronized (mMediacodec) {
				mMediacodec.stop();
				mMediacodec.release();
			}
			mMediacodec = null;
		}
		channelCount = nChl;
		// Object type 2 is AAC LC; nChl is 1 for format 3 and 2 for format 4, as decodeAacAudio
		// chooses.
		mediaFormat = createAacMediaFormat(2, sampleRate, nChl);
		if (mediaFormat == null) {
			return;
		}
		if (mime.startsWith("audio/")) {
			try {
				// When no decoder can be created the IOException is printed, mMediacodec stays
				// null and the next check returns without starting anything.
				mMediacodec = MediaCodec.createDecoderByType(mime);
			} catch (IOException e) {

				e.printStackTrace();
			}
			if (mMediacodec == null) {
				return;
			}
			// No surface, crypto or flags: the decoder writes raw PCM into its own output buffers,
			// which decodeAacAudio copies out.
			mMediacodec.configure(mediaFormat, null, null, 0);
			if (mMediacodec == null) {
				Log.e(this.tag, "Can't find audio info!");
				return;
			}
			mMediacodec.start();
		}

	}

	/**
	 * Runs 5 s after a disconnect seen on the settings page: message 6 reconnects through
	 * connectDevice, and the top buttons are re-enabled and the overlay hidden so the user is not
	 * left blocked while it connects.
	 */
	private void restartLiveStream() {
		pendingMessage = handler.obtainMessage(6);
		handler.sendMessage(pendingMessage);
		leftButton.setEnabled(true);
		rightButton.setEnabled(true);
		hidePageWaiting();
	}

	/**
	 * Parses the login reply on workerThread. The model handled through deviceConfig fills both
	 * deviceConfig and deviceState from the same JSON; other models fill only deviceState. The
	 * finally block sends message 0 whenever AppState.deviceState is non-null afterwards, so a
	 * parse that throws still continues when a deviceState from an earlier login is present.
	 */
	private static void parseLoginResponse(byte[] data, int size) {
		try {

			// Thread.interrupted clears the flag as it reads it; an interrupt from messages 1 to 3
			// before parsing starts skips both the parse and the message 0 send.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			try {
				if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {

					AppState.deviceConfig = JsonUtils.parseCommand(new String(data, 0, size), DeviceConfig.class);

					AppState.deviceState = JsonUtils.parseCommand(new String(data, 0, size), DeviceStateModel.class);

				} else {
					AppState.deviceState = JsonUtils.parseCommand(new String(data, 0, size), DeviceStateModel.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (AppState.deviceState != null) {
					Message msg = MainFrame.handler.obtainMessage(0);
					MainFrame.handler.sendMessage(msg);
				}
			}
			
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}

    /**
     * Sets the backward animations before flipping; outToLeftAnim's listener then runs
     * onPreviousAnimationStart and onPreviousAnimationEnd, and the end handler removes the page
     * being left.
     */
    private void showPreviousPage() {
        pageFlipper.setInAnimation(inFromRightAnim);
        pageFlipper.setOutAnimation(outToLeftAnim);
        pageFlipper.showPrevious();
    }

	/**
	 * Continues only when validatePassword accepts the input. The new password is stored with
	 * username "admin"; the model handled through deviceConfig updates each stored channel of the
	 * same device, others update the single record from getDataBase. The tunnel is then
	 * disconnected, live state set to 1, and message 50 greys the live controls until the
	 * reconnect finishes.
	 */
	private void onPasswordConfirm(ChangePasswordDialog dialog) {
		if (dialog.validatePassword()) {
			// passwordChanged makes onDisconnectCallback reconnect with the new credentials once the
			// disconnect below completes.
			AppState.passwordChanged = true;
			if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
				// Update every channel of the same device
				List<DeviceInfo> list = AppState.databaseManager.getDevices();
				for (int idx = 0; idx < list.size(); idx++) {
					// Channels of one device are matched by the first 12 characters of the current
					// duid; only the entry equal to the full duid also updates the in-memory
					// credentials.
					if (list.get(idx).duid.contains(AppState.duid.substring(0, 12))) {
						list.get(idx).username = "admin";
						list.get(idx).password = dialog.password.getText().toString();
						AppState.databaseManager.updateDevice(list.get(idx));
						if (list.get(idx).duid.equals(AppState.duid)) {
							AppState.username = list.get(idx).username;
							AppState.password = list.get(idx).password;
						}
					}
				}
			} else {
				DeviceInfo dataBase = getDataBase();
				dataBase.username = "admin";
				dataBase.password = dialog.password.getText().toString();
				AppState.databaseManager.updateDevice(dataBase);
				AppState.username = dataBase.username;
				AppState.password = dataBase.password;
			}
			// Resetting the count keeps the reconnect in onDisconnectCallback from being blocked
			// by its "more than 3 retries" check.
			AppLog.retryCount = 0;
			String strJSON = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
			lifeManager.disconnect(strJSON);
			AppState.liveState = 1;
			pendingMessage = handler.obtainMessage(50);
			handler.sendMessage(pendingMessage);
			dialog.dismiss();
			AppLog.passwordDialogShown = false;
		}
	}

	/**
	 * Opened from handleError on a -30 return; AppLog.passwordDialogShown keeps a second one from
	 * opening, and both the back button and a successful confirm clear it so a later -30 can open
	 * the dialog again.
	 */
	private void showPasswordDialog() {
		ChangePasswordDialog dialog = new ChangePasswordDialog(getContext(), R.style.m_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.backButton.setOnClickListener(view -> {
			dialog.dismiss();
			AppLog.passwordDialogShown = false;
		});
		dialog.doneButton.setOnClickListener(view -> onPasswordConfirm(dialog));
	}

    private void enableTopButtons() {
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);
    }

	/**
	 * Expects the current page to be IpcamSetting; handleError posts this only after checking the
	 * page class, so the page gets the custom id and return code of the failed setting.
	 */
	private void applySettingResult(int cusCGI, int ret) {
		IpcamSetting setting = (IpcamSetting) pageFlipper.getCurrentView();
		setting.updateStatus(cusCGI, ret);
	}

	private void onPushMessage(DeviceDefaults result) {
		handlePushJob(result);
	}

	/**
	 * Second half of a forward flip: after the animation ends, the new current page loads through
	 * updatePage.
	 */
	private void onNextAnimationEndTask() {
		MyFrameLayout page = (MyFrameLayout) pageFlipper.getCurrentView();
		page.updatePage();
	}

	/**
	 * First half of a forward flip: when the animation starts, the new current page sets its title
	 * and applies button style 2.
	 */
	private void onNextAnimationStartTask() {
		MyFrameLayout page = (MyFrameLayout) pageFlipper.getCurrentView();
		page.setTitle();
		page.setBtnStyle(2);
	}

	/**
	 * Only the two USB schedule pages react. On the schedule list the mode toggles and the top bar
	 * becomes a done button with back and edit hidden; the setting page enters edit mode; any
	 * other page ignores the button.
	 */
	private void onEditClick() {
		if (pageFlipper.getCurrentView().getClass() == USBSchedulePage.class) {
			((USBSchedulePage) pageFlipper.getCurrentView()).toggleMode();
			styleButton(rightButton, R.drawable.m_done, 0, true);
			leftButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
		} else if (pageFlipper.getCurrentView().getClass() == USBScheduleSettingPage.class) {
			((USBScheduleSettingPage) pageFlipper.getCurrentView()).enterEditMode();
		}
	}

    /**
     * The switch button toggles the sensor-history page's form; the current page is cast to
     * EnvirSensorHistory.
     */
    private void onSwitchClick(View v) {
        EnvirSensorHistory page = (EnvirSensorHistory) pageFlipper.getCurrentView();
        page.toggleFormType(v);
    }

	/**
	 * Passes a successful custom command result (job 11) to the current page's onDataReceived. Ids
	 * of 1000 and above are dropped while the live view is shown, and reaching this point clears
	 * retryCgi because the retried command has succeeded.
	 */
	private void onCustomCallback(int nCustomID, byte[] bpData, int nDataSize, int nReturn, int nJob) {
		if (nCustomID >= 1000 && pageFlipper.getCurrentView().getClass() == LiveView.class) {
			return;
		}
		if (debugEnabled) {
			Log.e(tag, "callBackCustom, ID = " + nCustomID + ", nReturn = " + nReturn + ",nDataSize=" + nDataSize);
			Log.e(tag, "back data = " + new String(bpData, 0, nDataSize));
		}
		if (AppLog.retryCgi) {
			AppLog.retryCgi = false;
		}
		((MyFrameLayout) pageFlipper.getCurrentView()).onDataReceived(nJob, nCustomID, bpData, nDataSize);
	}

	/**
	 * Callback from EPNSCls: state holds the badge count as a decimal string, null meaning 0.
	 * Example: type "9070" with state "3" sets the launcher badge to 3, while type "9040" with
	 * delay "200" asks for the push count again.
	 */
	private void handlePushJob(DeviceDefaults result) {
		if (debugEnabled) {
			Log.e(tag, "push job = " + result.type + ",return code = " + result.delay);
		}
		AppLog.badgeCount = 0;
		String badge = result.state;
		if (badge == null) {
			AppLog.badgeCount = 0;
		} else {
			AppLog.badgeCount = Integer.parseInt(badge);
		}
		if (result.type.equals("9070")) {
			if (debugEnabled) {
				Log.e(tag, "9070 call back, badge count = " + AppLog.badgeCount);
			}
			NotificationHelper.setBadgeCount(activity.getApplicationContext(), AppLog.badgeCount);
		} else if (result.type.equals("9040") && result.delay.equals("200")) {
			epns.queryPushNum();
		}
	}

	/**
	 * Handles "action.next". From the USB schedule list it titles and opens the setting page for
	 * the selected day; from the schedule setting page it restyles the top bar and opens a detail
	 * page only for pageAction 2. Any other page reads "target" and "select" from the extras,
	 * keeps target in AppLog.pageTarget and opens createPage(target, select).
	 */
	private void onNextAction(Intent intent) {
		if (pageFlipper.getCurrentView() == null && debugEnabled) {
			Log.e(tag, "ic_flipper = null");
		}
		if (pageFlipper.getCurrentView().getClass() == USBSchedulePage.class) {
			int selectedDay = ((USBSchedulePage) pageFlipper.getCurrentView()).getSelectedDay();
			if (debugEnabled) {
				Log.e(tag, "USBSchedulePage go to setting, day=" + selectedDay);
			}
			// Days run 0 Sunday through 5 Friday; any other value, 6 included, titles the page
			// Saturday.
			switch (selectedDay) {
			case 0:
				titleText.setText(R.string.sp_sunday);
				break;
			case 1:
				titleText.setText(R.string.sp_monday);
				break;
			case 2:
				titleText.setText(R.string.sp_tuesday);
				break;
			case 3:
				titleText.setText(R.string.sp_wednesday);
				break;
			case 4:
				titleText.setText(R.string.sp_thursday);
				break;
			case 5:
				titleText.setText(R.string.sp_friday);
				break;
			default:
				titleText.setText(R.string.sp_saturday);
				break;
			}
			showPage(PageFactory.createUSBScheduleSettingPage(this, lifeManager, selectedDay));
		} else if (pageFlipper.getCurrentView().getClass() == USBScheduleSettingPage.class) {
			int selectedItem = ((USBScheduleSettingPage) pageFlipper.getCurrentView()).getSelectedItem();
			// List mode 1 is checked first, so pageAction 2 only counts outside that mode.
			if (USBScheduleSettingPage.getListMode() == 1) {
				editButton.setVisibility(View.GONE);
				styleButton(rightButton, R.drawable.m_done, 0, true);
			} else if (USBScheduleSettingPage.pageAction == 2) {
				titleText.setText(R.string.sp_add_schedule);
				editButton.setVisibility(View.GONE);
				styleButton(rightButton, R.drawable.m_done, 0, true);
				showPage(PageFactory.createUSBScheduleSettingsDetailPage(this, lifeManager, selectedItem));
			} else {
				editButton.setVisibility(View.VISIBLE);
				styleButton(editButton, R.drawable.m_top_edit, 0, true);
				styleButton(rightButton, R.drawable.m_top_refresh, 0, true);
			}
		} else {
			Bundle extras = intent.getExtras();
			Log.e(tag, "old target=" + AppLog.pageTarget);
			Log.e(tag, "new target=" + extras.getInt("target"));
			AppLog.pageTarget = extras.getInt("target");
			int select = extras.getInt("select");
			extras.clear();
			extras.remove("target");
			extras.remove("select");
			showPage(createPage(AppLog.pageTarget, select));
		}
	}

	/**
	 * Stream start succeeded (job 101): clears rtspPending and firstLoad and sets live state 3.
	 * The live view receives the reply and enables its controls through the handler, and for the
	 * three models that use the pair settings message 5 refreshes the connect state.
	 */
	private void onStartRtspSuccess(byte[] bpData, int nDataSize) {
		if (debugEnabled) {
			Log.e(tag, "callBackStartRTSP success");
		}
		hidePageWaiting();
		AppLog.rtspPending = false;
		AppLog.firstLoad = false;
		AppState.liveState = 3;
		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			LiveView live = (LiveView) pageFlipper.getCurrentView();
			live.handleStartRtspSuccess(bpData, nDataSize);
			handler.post(() -> {
				try {
					live.setControlButtonsEnabled(true);
				} catch (Exception e) {
				}
			});
			if (AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC")
					|| AppState.modelName.equalsIgnoreCase("IC-3210W")) {
				pendingMessage = handler.obtainMessage(5);
				handler.sendMessage(pendingMessage);
			}
		} else {
			// The user has already left the live view, so the stream that just started is stopped
			// again.
			String strJSON = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
			lifeManager.stopRTSP(strJSON);
		}
	}

	/**
	 * Reads devid and subid from the "GCM" bundle and acts only when the current duid contains
	 * devid. It sets newEventFlag, then shows the event marker in the live view or, on the event
	 * page, the top-bar notify icon unless an event file is being fetched.
	 */
	private void onGcmPush(Intent intent) {
		Bundle bundle2 = intent.getBundleExtra("GCM");
		String strDevid = bundle2.getString("devid");

		String subID = bundle2.getString("subid");

		if (strDevid == null) {
			return;
		}

		if (AppState.duid.contains(strDevid)) {
            AppState.newEventFlag = "1";
			if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
				LiveView liveView = (LiveView) pageFlipper.getCurrentView();
				liveView.showNewEventIcon();
			} else if (pageFlipper.getCurrentView().getClass() == EventPage.class) {
				if (debugEnabled) {
					Log.e(tag, "show new Event icon in Event page");
				}
				if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
					// For this model the icon also needs subid to match the selected pair number;
					// example: selectNumber 2 matches only subid "2".
					if (subID.equals("" + AppState.pairConfig.pair.selectNumber) && !AppLog.eventFileFetching) {
                        newNotifyIcon.setVisibility(View.VISIBLE);
                    }
				} else if (!AppLog.eventFileFetching) {
                    newNotifyIcon.setVisibility(View.VISIBLE);
                }
			}
		}
	}

	/**
	 * Returns the shared AppState held by MyFrameLayout.
	 */
	public static AppState get_mIPCam() {
		return MyFrameLayout.appState;
	}

	/**
	 * Stream stop succeeded (job 102). Unless paused, message 11 releases the live video decoder
	 * and audio. On the live view a pending mode change sends the dewrap settings (id 32), and a
	 * pending resolution change sends the model's stream settings (id 30) or reconnects; either
	 * sets live state 1, otherwise state 4. Off the live view, state returns to 1 unless live mode
	 * is on.
	 */
	private void onStopRtspSuccess() {

		if (debugEnabled) {
			Log.e(tag, "callBackStopRTSP success, isViewPaused=" + viewPaused);
		}

        // A stop issued by pauseView ends here, so no media release or reconnect runs in the
        // background.
        if (viewPaused) {
            return;
        }

		pendingMessage = handler.obtainMessage(11);
		handler.sendMessage(pendingMessage);
        if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
            LiveView live = (LiveView) pageFlipper.getCurrentView();
            if (AppLog.modeChangePending || AppLog.resolutionChange) {
				if (AppLog.modeChangePending) {
					if (debugEnabled) {
						Log.e(tag, "callBackStopRTSP success, ChangeMode");
					}
					sendCustomCommand("set", AppState.dewrapSettings, 32);
				} else {
					if (debugEnabled) {
						Log.e(tag, "callBackStopRTSP success, change RESOLUTION");
					}
					if (AppState.modelName.equalsIgnoreCase("IC-5150W") || AppState.modelName.equalsIgnoreCase("IC-5160GC") || AppState.modelName.equalsIgnoreCase("IC-5170SC")) {
						if (debugEnabled) {
							Log.e(tag, "51XX change RESOLUTION = " + AppState.stream2Settings.av.resolution2);
						}
						sendCustomCommand("set", AppState.stream2Settings, 30);
					} else if (AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC") || AppState.modelName.equalsIgnoreCase("IC-3210W")) {
						if (debugEnabled) {
							Log.e(tag, "pair change RESOLUTION = " + AppState.resolutionConfig.av.resolution);
						}
						sendCustomCommand("set", AppState.resolutionConfig, 30);
					} else if (AppState.modelName.equalsIgnoreCase("IC-3140W") || AppState.modelName.equalsIgnoreCase("IC-3116W")) {
						sendCustomCommand("set", AppState.stream1Settings, 30);
					} else {
						// A null tunnelType returns before the live state and refresh steps below.
						if (AppState.tunnelType == null) {
							return;
						}

						// Non-relay tunnels reconnect while retryCount is at most 3 and count each
						// try; relay tunnels reconnect for a resolution change without using the
						// budget. Example: on P2P with retryCount 3 one more reconnect runs and
						// the count becomes 4, after which further stops do not reconnect.
						if ((AppLog.retryCount <= 3 && !AppState.tunnelType.equals("RELAY")) || (AppState.tunnelType.equals("RELAY") && AppLog.resolutionChange)) {
							if (debugEnabled) {
								Log.e(tag, "Reconnect,nRetryCount=" + AppLog.retryCount);
							}

							if (!AppState.tunnelType.equals("RELAY")) {
								AppLog.retryCount++;
							} else {
								if (debugEnabled) {
									Log.e(tag, "on Relay mode, change resolution");
								}
							}

							pendingMessage = handler.obtainMessage(6);
							handler.sendMessage(pendingMessage);
						}
					}
				}
				AppState.liveState = 1;
			} else {
				AppState.liveState = 4;
			}
			// A pending refresh takes precedence: the disconnect timer is cancelled and message 10
			// shows the refresh button instead of the connect-state update of message 5.
			if (AppLog.pendingRefresh) {
				AppLog.pendingRefresh = false;
                live.cancelDisconnectTimer();
                pendingMessage = handler.obtainMessage(10);
                handler.sendMessage(pendingMessage);
                return;
			}
			pendingMessage = handler.obtainMessage(5);
			handler.sendMessage(pendingMessage);
		} else {
			if (!AppLog.liveMode) {
				AppState.liveState = 1;
			}
		}
	}

	/**
	 * Only two of the four animations carry listeners: inFromLeftAnim for forward flips from
	 * showPage and outToLeftAnim for backward flips from showPreviousPage, so each flip fires one
	 * start and end pair.
	 */
	private void setAnimationListeners() {
		inFromLeftAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				onNextAnimationStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onNextAnimationEnd();
			}
		});

		outToLeftAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				onPreviousAnimationStart();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				onPreviousAnimationEnd();
			}
		});
	}

    /**
     * Acts only for a connect started by connectDevice or connectByRelayOnly, consuming their
     * ipcamConnecting flag, so a repeated callback does nothing.
     */
    private void onConnectCallback(byte[] bpData, int nDataSize, int nReturn) {

        if (debugEnabled) {
            Log.e(tag, "callBackConnect, bpData= " + new String(bpData, 0, nDataSize));
			Log.e(tag, "callBackConnect, returns : " + nReturn + ",Conncect type = " + AppState.tunnelType
					+ ", isIPCamConnec=" + AppLog.ipcamConnecting);
        }

		if (AppLog.ipcamConnecting) {
			AppLog.ipcamConnecting = false;

			// The reply replaces AppState.tunnelSettings and tunnelType; an unparsable reply stops
			// here without login, while an empty reply keeps the previous tunnelType and goes on
			// to onConnectSuccess.
			if (nDataSize > 0) {
				TunnelSettings tunnel = JsonUtils.parseJson(new String(bpData, 0, nDataSize), TunnelSettings.class);
				AppState.tunnelSettings = tunnel;

				if (tunnel == null) {
					return;
				}

				AppState.tunnelType = tunnel.tunnelType;
			}

			if (debugEnabled) {
				Log.e(tag, "connect success, tunnel type=" + AppState.tunnelType);
			}

            onConnectSuccess();
		}
	}

	/**
	 * Handles the login reply (job 10) and parses it on a new thread so the SDK callback returns
	 * at once.
	 */
	private void onLoginCallback(byte[] bpData, int nDataSize) {

        String strData = new String(bpData, 0, nDataSize);

		if (debugEnabled) {
			Log.e(tag, "Login success!");
			Log.e(tag, "Login success, now page=" + pageFlipper.getCurrentView().getClass().toString());
			Log.e(tag, "Login success data = \n" + strData);
		}

		// A "function disabled" reply also queues a reconnect through message 6, while parsing
		// below still starts.
		if (strData.equalsIgnoreCase("function disabled")) {
			pendingMessage = handler.obtainMessage(6);
			handler.sendMessage(pendingMessage);
		}

		Runnable workerRunnable = new Runnable() {
			public void run() {
				parseLoginResponse(bpData, nDataSize);
			}
		};

		// A new thread starts on each reply; the field keeps only the latest one, which is the one
		// messages 1 to 3 interrupt.
		workerThread = new Thread(workerRunnable);
		workerThread.start();
	}

	/**
	 * Stops the decoder under its lock, then the track; with mTrack null the next AAC chunk
	 * rebuilds both.
	 */
	private void releaseAudio() {
		Log.e(this.tag, "release Audio");

		if (mMediacodec != null) {
			synchronized (mMediacodec) {
				mMediacodec.stop();
				mMediacodec.release();
			}
		}
		mMediacodec = null;
		releaseAudioTrack();
	}

	/**
	 * Also clears audioSilent and dataCounter, so the next track starts with no pending skip and
	 * measures the first-chunk gap again.
	 */
	private void releaseAudioTrack() {
		if (mTrack != null) {
			mTrack.stop();
			mTrack.flush();
			mTrack.release();
			mTrack = null;
		}
		audioSilent = false;
		dataCounter = 0;
	}

	/**
	 * Work of message 11. addLiveViewPage puts the live view first in the flipper, so child 0 is
	 * taken as the live view and its video decoder is released even when another page is on top.
	 */
	private void stopLiveViewAudio() {
		LiveView live = (LiveView) pageFlipper.getChildAt(0);
		if (live != null) {
			live.releaseVideoCodec();
		}

		releaseAudio();
	}

	/**
	 * Plays formats 0 to 2 as PCM; synchronized so chunks are written one at a time. The first
	 * chunk builds and starts the track after waiting until receive time + audioLatency; later
	 * chunks wait until receive time + audioLatency − 4 × firstDataDelta. Example: latency 300 and
	 * a 40 ms gap make later chunks play 140 ms after receipt.
	 */
	private synchronized void writeAudioData(byte[] bpAudio, int nDataSize, int nFormat, AudioStreamer streamer, long recvTimeStamp) {

		if (this.audioBufferSize != nDataSize) {
			this.audioBufferSize = nDataSize;
		}

		if (mTrack == null) {
			createAudioTrack(streamer, nFormat);
			try {
				// Waits in 1 ms sleeps until the target wall-clock time; a chunk already past its
				// target is written at once.
				int lag = AppLog.audioLatency;
				while (lag + recvTimeStamp > Calendar.getInstance().getTimeInMillis()) {
					Thread.sleep(1);
				}

				mTrack.play();
				this.writeStartTime = System.currentTimeMillis();
				mTrack.write(bpAudio, 0, nDataSize);
				this.writeEndTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// The cast applies before the multiplication, so a firstDataDelta beyond int range
				// is truncated first.
				int lag = AppLog.audioLatency - (int) this.firstDataDelta * 4;
				while (lag + recvTimeStamp > Calendar.getInstance().getTimeInMillis()) {
					Thread.sleep(1);
				}
				this.writeStartTime = System.currentTimeMillis();
				mTrack.write(bpAudio, 0, nDataSize);
				this.writeEndTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Playback time of this chunk; a write blocking longer than half of it marks the stream as lagging
		float duration = (nDataSize / (mTrack.getSampleRate() * 2f * (mTrack.getChannelConfiguration() == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1)));
		// Example: 640 bytes of 16000 Hz mono 16-bit audio last 640 / 32000 = 0.02 s; duration ×
		// 500 is 10 ms, so a write blocking more than 10 ms sets audioSilent.
		if (this.writeEndTime - this.writeStartTime > duration * 500) {
			this.audioSilent = true;
		}
	}

	/**
	 * Uses the echo-cancel session only when a streamer exists, has a recorder and reports
	 * echo-canceler support; in every other case the track gets its own session.
	 */
	private void createAudioTrack(AudioStreamer streamer, int nFormat) {
		if (streamer != null) {
			if ((streamer.getAudioRecord() != null) && (streamer.isEchoCancelerSupported())) {
				mTrack = createRecordTrack(nFormat, streamer.getAudioRecord().getAudioSessionId());
				Log.e(tag, "get track format with aec session");
			} else {
				mTrack = createPlaybackTrack(nFormat);
				Log.e(tag, "get track format without aec session");
			}
		} else {
			mTrack = createPlaybackTrack(nFormat);
			Log.e(tag, "get track format without record seesion");
		}
	}

	/**
	 * Drops the cached instances of four page classes so the next visit builds fresh ones;
	 * pauseView calls it when it disconnects.
	 */
	public static void clearAllPageInstances() {
		Log.e("MainFrame", "clearAllInstance");
		AdvancePage.clearInstance();
		MusicPage.clearInstance();
		EventPage.clearInstance();
		GeofenceAPIPage.clearInstance();
	}

	private void showPage(FrameLayout page) {
		// A view can have only one parent, so the page is detached before the flipper takes it.
		detachFromParent(page);
		pageFlipper.addView(page);
		pageFlipper.setInAnimation(inFromLeftAnim);
		pageFlipper.setOutAnimation(outToRightAnim);
		pageFlipper.showNext();
		if (debugEnabled) {
			Log.e(tag, "click2Next = " + pageFlipper.getChildCount());
		}
	}

	/**
	 * Broadcasts "action.show.device" through setAction; the receiver sits outside this class.
	 */
	private void startBackToDeviceList() {
		if (debugEnabled) {
			Log.e(tag, "click_Back2DevList, setAction");
		}
		setAction(getContext(), "action.show.device");
	}

	/**
	 * The message's arg1 keeps its default 0, so message 4 stops the stream before leaving.
	 */
	private void startBackToDevice() {
		Log.e(this.tag, "click_Back2Device");
		Message clickCameraMsg = handler.obtainMessage(4);
		handler.sendMessage(clickCameraMsg);
	}

	/**
	 * The flip is posted to the handler and so runs after this broadcast returns; the second log
	 * is written before the flip happens.
	 */
	private void startGoBackPrevious() {
		Log.e(this.tag, "click_Back2Previous");
		handler.post(new Runnable() {
			public void run() {
				showPreviousPage();
			}
		});
		Log.e(this.tag, "click_Back2Previous, after showPrevious");
	}

	/**
	 * Handles every failed job from onJobResult. A job 11 with custom id 0 is ignored. After the
	 * -34 and P2P checks, the branch for the current page runs, then the branch for the job
	 * number, which applies on every page.
	 */
	private void handleError(int nReturn, int nJob, int nCustomID) {
	    if (nJob == 11 && nCustomID == 0) {
	        return;
        }

		if (debugEnabled) {
			Log.e(tag, "Error handler, nReturn = " + nReturn + ", Job = " + nJob + ", CustomID = " + nCustomID + ", type=" + AppState.tunnelType);
			Log.e(tag, "Error handler, b_isRetryCGI = " + AppLog.retryCgi);
		}

		// A -34 return, which the log names as a job already running, changes nothing except a
		// stream start on the live view, which is treated as running: live state 3 and a
		// connect-state refresh.
		if (nReturn == -34) {
			if (debugEnabled) {
				Log.e(tag, "Error handler, LIFE_ERR_JOB_RUNNING");
			}
			if (nJob == 101 && pageFlipper.getCurrentView().getClass() == LiveView.class) {
				AppState.liveState = 3;
				pendingMessage = handler.obtainMessage(5);
				handler.sendMessage(pendingMessage);
			}
			return;
		}

		// forceRelay makes the next connectDevice ask for tunnel type 3 while tunnelType is still
		// "P2P".
		if ("P2P".equals(AppState.tunnelType) && nReturn == -20) {
			AppLog.forceRelay = true;
		}

		// On the live view a pending mode change is dropped, then one recovery is chosen in order:
		// resolution-change retry, talk-back job failure, unknown tunnel, non-relay retry within
		// budget, pending stream-start retry, otherwise giving up with live state 2.
		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			if (debugEnabled) {
				Log.e(tag, "Error handler, in Live view page, live_state = " + AppState.liveState);
				Log.e(tag, "TunnleType = " + AppState.tunnelType + ", first_load = " + AppLog.firstLoad + ", nRetryCount=" + AppLog.retryCount);
				Log.e(tag, "b_RESOLUTION = " + AppLog.resolutionChange);
			}
			AppLog.modeChangePending = false;

			if (AppState.modeChanging) {
				AppState.modeChanging = false;
			}

			LiveView live = (LiveView) pageFlipper.getCurrentView();

			// Custom command failures go to the live view first; ids of 1000 and above stop here
			// unless the tunnel closed with -20.
			if (nJob == 11) {
				live.dispatchResult(nJob, nCustomID, nReturn);

				if ((nCustomID >= 1000) && (nReturn != -20)) {
					if (debugEnabled) {
						Log.e(tag, "Live page, not deal with event file");
					}
					return;
				}
			}

			if (nJob == 102) {
				pendingMessage = handler.obtainMessage(11);
				handler.sendMessage(pendingMessage);
			}

			// While a resolution change is in progress, a failed disconnect (job 2) reconnects,
			// and a failed stream stop with -20 ends the resolution change before reconnecting;
			// both count a retry.
			if (AppLog.resolutionChange && (AppLog.retryCount <= 3)) {
				if (nJob == 2) {
					if (debugEnabled) {
						Log.e(tag, "Error handler at Live view page, change Resolution fail Retry");
					}
					AppLog.retryCount++;
					pendingMessage = handler.obtainMessage(6);
					handler.sendMessage(pendingMessage);
				} else if (nJob == 102 && nReturn == -20) {
					AppLog.resolutionChange = false;
					AppLog.retryCount++;
					if (debugEnabled) {
						Log.e(tag, "Reconnect2getImg, nRetryCount=" + AppLog.retryCount);
					}
					pendingMessage = handler.obtainMessage(6);
					handler.sendMessage(pendingMessage);
				}

			} else if (nJob == 150 || nJob == 151 || nJob == 152) {
				if (debugEnabled) {
					Log.e(tag, "Error handler at Live view page, sendAudio err");
				}
				pendingMessage = handler.obtainMessage(7);
				handler.sendMessage(pendingMessage);
				if (nJob == 151) {
					if (nReturn == -32) {
						showError(getResources().getString(R.string.ic_msq_too_many_user));
						return;
					}
					if (nReturn == -20) {
						showError(getResources().getString(R.string.ic_error_retry));
						return;
					}
				}
			} else if (AppState.tunnelType == null) {
				if (nJob == 101 || nJob == 1) {
					if (AppLog.firstLoad) {
						if (debugEnabled) {
							Log.e(tag, "Error Handler at Live, TunnleType == null, getRTSP fail, firstLoad, retry one time");
						}
						pendingMessage = handler.obtainMessage(6);
						handler.sendMessage(pendingMessage);
					} else {
						if (debugEnabled) {
							Log.e(tag, "Error Handler at Live, TunnleType == null, getRTSP fail 2nd, show refrsh");
						}
						AppState.liveState = 2;
					}
				}
			} else if (!AppState.tunnelType.equals("RELAY") && AppLog.retryCount <= 3) {
				if (nJob == 102 && nReturn == -25) {
					pendingMessage = handler.obtainMessage(11);
					handler.sendMessage(pendingMessage);
					AppLog.retryCount = 4;
					pendingMessage = handler.obtainMessage(10);
					handler.sendMessage(pendingMessage);
				} else {
					AppLog.retryCount++;
					if (AppState.tunnelType.equals("P2P") && nJob == 1 && nReturn == -20) {
						pendingMessage = handler.obtainMessage(12);
						handler.sendMessage(pendingMessage);
					} else {
						pendingMessage = handler.obtainMessage(6);
						handler.sendMessage(pendingMessage);
					}
				}
			} else if (AppLog.rtspPending && AppLog.retryCount <= 3) {
				AppLog.rtspPending = false;
				AppLog.retryCount++;
				if (debugEnabled) {
					Log.e(tag, "Error Handler at Live view page, getRTSP fail, RetryCount=" + AppLog.retryCount);
				}
				pendingMessage = handler.obtainMessage(6);
				handler.sendMessage(pendingMessage);
			} else {
				if (AppLog.retryCount > 3) {
					if (debugEnabled) {
						Log.e(tag, "RetryCount over 3 times, show refresh");
					}
					if (!AppLog.firstLoad) {
						if (debugEnabled) {
							Log.e(tag, "show unstable dialog");
						}

						AppLog.showRetry = false;

						String strJSON = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
						lifeManager.disconnect(strJSON);

						if (!viewPaused) {
							if (nReturn != -30) {
								showError(getResources().getString(R.string.ic_error_retry));
							} else {
								showError(getResources().getString(R.string.sp_home_password_wrong));
							}
						}
					}
				} else {
					if (debugEnabled) {
						Log.e(tag, "Relay connect faile, show refresh");
					}
					AppLog.showRetry = false;
					AppState.passwordChanged = false;
				}
				AppState.liveState = 2;
			}

			if (nCustomID == 12 && debugEnabled) {
				Log.e(tag, "Get Video Data Fail,nReturn = " + nReturn);
			}

			// A second pass on the return code: -20 cancels the disconnect timer while streaming
			// and keeps state 3 for talk-back jobs, else state 2; -24, -11, -12 and -25 end the
			// first load so the unknown-tunnel path stops retrying; -32 shows the too-many-users
			// error and exhausts the budget; -30 opens the password dialog once.
			if (nReturn == -20) {
				if (AppState.liveState == 3) {
					live.cancelDisconnectTimer();
				}
				if (nJob == 150 || nJob == 151 || nJob == 152) {
					if (debugEnabled) {
						Log.e(tag, "Audio channel closed");
					}
					AppState.liveState = 3;
					return;
				}
				if (debugEnabled) {
					Log.e(tag, "tunnel closed");
				}
				AppState.liveState = 2;
			} else if (nReturn == -24 || nReturn == -11 || nReturn == -12 || nReturn == -25) {
				if (AppLog.firstLoad) {
					AppLog.firstLoad = false;
				}
			} else if (nReturn == -32) {
				showError(getResources().getString(R.string.ic_msq_too_many_user));
				AppState.liveState = 2;
				AppLog.retryCount = 4;
			} else if (nReturn == -30 && !AppLog.passwordDialogShown) {
				AppLog.passwordDialogShown = true;
				handler.post(() -> showPasswordDialog());
			}

			// Final live state: a non-relay tunnel within budget keeps the last image and shows a
			// retry when a frame was already drawn, otherwise state 1; on relay a pending stream
			// start gives state 1, else the overlay is hidden unless a resolution change is
			// running.
			String tunnelType = AppState.tunnelType;
			if (tunnelType != null) {
				if (!tunnelType.equals("RELAY") && AppLog.retryCount <= 3) {
					if (AppLog.drawOnce) {
						if (debugEnabled) {
							Log.e(tag, "b_isDrawOnce, keep old img");
						}
						AppLog.showRetry = true;
					} else {
						AppState.liveState = 1;
					}
				} else if (AppLog.rtspPending) {
					AppState.liveState = 1;
				} else if (!AppLog.resolutionChange) {
					hidePageWaiting();
				}
			}

			// Once the budget is gone the resolution-change and retry-command flags are cleared
			// and the state forced to 2, overriding the steps above.
			if (AppLog.retryCount > 3) {
				AppLog.resolutionChange = false;
				AppLog.retryCgi = false;
				AppState.liveState = 2;
				hidePageWaiting();
			}

			// Every live-view error that reaches this point greys the settings and event buttons
			// through message 50.
			pendingMessage = handler.obtainMessage(50);
			handler.sendMessage(pendingMessage);
		} else if (pageFlipper.getCurrentView().getClass() == EventPage.class) {
			if (debugEnabled) {
				Log.e(tag, "Error handler, Event page");
			}
			EventPage eventPage = (EventPage) pageFlipper.getCurrentView();
			if (nReturn != -20 && nReturn != -2) {
				if (nJob != 101 && nJob != 102) {
					hidePageWaiting();

					if (nJob == 111) {
						if (debugEnabled) {
							Log.e(tag, "GET_EVENT_LIST faile");
						}
					} else if (nJob == 112) {
						if (debugEnabled) {
							Log.e(tag, "GET_EVENT_FILE faile");
						}
						eventPage.setAVIFileFail();
					}

					showError(getResources().getString(R.string.sp_failed_get_data));
				}
			} else {
				if (AppLog.retryCount > 3) {
					if (debugEnabled) {
						Log.e(tag, "Error handler, Event page nRetryCount >3, return");
					}
					hidePageWaiting();
					showError(getResources().getString(R.string.sp_failed_get_data));
					return;
				}
				if (AppLog.listPending || AppLog.filePending || AppLog.snapshotPending) {
					if (debugEnabled) {
						if (AppLog.listPending) {
							Log.e(tag, "Error handler, Event page, reconnect to get List");
						} else if (AppLog.filePending) {
							Log.e(tag, "Error handler, Event page, reconnect to get File");
						} else {
							Log.e(tag, "Error handler, Event page, reconnect to get Snapshot");
						}
					}
					AppLog.retryCount++;
					pendingMessage = handler.obtainMessage(6);
					handler.sendMessage(pendingMessage);
				} else if (nJob == 111) {
					if (debugEnabled) {
						Log.e(tag, "Error handler, back Event page, -20, reconnect to get List");
					}
					AppLog.retryCount++;
					pendingMessage = handler.obtainMessage(6);
					handler.sendMessage(pendingMessage);
				} else if (nJob == 101) {
					if (debugEnabled) {
						Log.e(tag, "Error handler, Event page, getRTSP return = -20");
					}
					hidePageWaiting();
					showError(getResources().getString(R.string.sp_failed_get_data));
				} else if (nJob == 2) {
					AppState.liveState = 2;
					return;
				} else {
					if (debugEnabled) {
						Log.e(tag, "Error handler, Event page, else");
					}
					hidePageWaiting();
					showError(getResources().getString(R.string.sp_failed_get_data));
				}
			}
		} else if (pageFlipper.getCurrentView().getClass() == IpcamSetting.class) {
			if (debugEnabled) {
				Log.e(tag, "Error handler, IpcamSetting page");
			}
			hidePageWaiting();

			if (AppLog.pageTarget == -1) {
				if (AppLog.rtspPending && (AppLog.retryCount <= 3)) {
					AppLog.rtspPending = false;
					AppLog.retryCount++;
					if (debugEnabled) {
						Log.e(tag, "Error Handler at Live view page, getRTSP fail, RetryCount=" + AppLog.retryCount);
					}
					pendingMessage = handler.obtainMessage(6);
					handler.sendMessage(pendingMessage);
				}
			} else if (nCustomID == 4) {

				handler.post(new Runnable() {
					public void run() {
						enableTopButtons();
					}
				});

				showError(getResources().getString(R.string.ic_error_retry));
			}
		} else if (pageFlipper.getCurrentView().getClass() == AdvancePage.class) {
			if (debugEnabled) {
				Log.e(tag, "Error handler, Advance page");
			}
			hidePageWaiting();

			if (nCustomID == 51) {
				AppLog.retryCount++;
				pendingMessage = handler.obtainMessage(6);
				handler.sendMessage(pendingMessage);
			}
		} else if (pageFlipper.getCurrentView().getClass() == MailNotification.class && nCustomID == 20) {
			if (nReturn == -25) {
				if (debugEnabled) {
					Log.e(tag, "Test mail timeout");
				}
				MailNotification mailNotif = (MailNotification) pageFlipper.getCurrentView();
				String strHost = mailNotif.getProvider();
				if (!strHost.equalsIgnoreCase("smtp.live.com") && !strHost.equalsIgnoreCase("smtp-mail.outlook.com")) {
					showError(getContext().getString(R.string.ic_str_email_test_rls_5));
				} else {
					hidePageWaiting();
					if (mailNotif.isConfigChanged()) {
						mailNotif.scheduleSaveDialog();
					} else {
						showError(getContext().getString(R.string.ic_str_email_test_rls_0));
					}
				}
			}
		}

		// Job-number handling below applies whichever page is current.
		if (nJob == 2) {
			if (debugEnabled) {
				Log.e(tag, "Error handler, Disconnect, tunnel close");
			}
			hidePageWaiting();
		} else if (nJob == 1) {
			if ("RELAY".equals(AppState.tunnelType) && nReturn != -22) {
				hidePageWaiting();
			}
		} else if (nJob == 10) {
			if ((AppState.tunnelType.equals("RELAY") || AppLog.retryCount > 3) && !AppState.tunnelType.equals("RELAY") && AppLog.retryCount > 3) {
				String strJSON = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
				lifeManager.disconnect(strJSON);
			}
		} else if (nJob == 11) {
			if (debugEnabled) {
				Log.e(tag, "CustomCGI fail, nCustomID = " + nCustomID);
			}

            if (AppLog.retryCount > 3) {
                AppLog.retryCgi = false;
            }

			if (!AppState.tunnelType.equals("RELAY") && (nReturn == -20) && AppLog.retryCount <= 3) {
				AppLog.retryCount++;
				if (debugEnabled) {
					Log.e(tag, "non RELAY, cusCGI back -20, reconncet 2 retryCGI,time=" + AppLog.retryCount);
				}
				pendingMessage = handler.obtainMessage(6);
				handler.sendMessage(pendingMessage);
			} else if (AppState.tunnelType.equals("RELAY") && (nReturn == -20)) {
				// These two ids on the live view return without counting a retry or reconnecting.
				if ((pageFlipper.getCurrentView().getClass() == LiveView.class) && (nCustomID == 39 || nCustomID == 29)) {
					return;
				}

				AppLog.retryCount++;
				if (debugEnabled) {
					Log.e(tag, "RELAY, cusCGI back -20, reconncet 2 retryCGI");
				}

				if (AppLog.retryCount <= 3) {
					pendingMessage = handler.obtainMessage(6);
					handler.sendMessage(pendingMessage);
				}
			}

			if (!AppLog.retryCgi && (waitingPage.getVisibility() == View.VISIBLE || waitingPage != null) && !AppLog.retryCgi) {
				hidePageWaiting();
			}

			if (AppLog.retryCgi) {
				return;
			}

			// Reporting by page: sensor history reloads; the settings page gets the id and code
			// through applySettingResult; the USB schedule pages report only id 36; the sensor
			// page reports only id 24; any other page reports any non-zero id except live-view ids
			// of 1000 and above.
			if (pageFlipper.getCurrentView().getClass() == EnvirSensorHistory.class) {
				EnvirSensorHistory history = (EnvirSensorHistory) pageFlipper.getCurrentView();
				history.retryLoad();
			} else if (pageFlipper.getCurrentView().getClass() == IpcamSetting.class) {
				if (debugEnabled) {
					if (nCustomID == 5) {
						Log.e(tag, "SET IMAGE FLIP Fail");
					} else if (nCustomID == 6) {
						Log.e(tag, "SET NIGHT VISION Fail");
					} else if (nCustomID == 7) {
						Log.e(tag, "SET MOTION DETECTION Fail");
					} else if (nCustomID == 31) {
						Log.e(tag, "SET PRIVICY DATA Fail");
					}
				}

				handler.post(new Runnable() {
					public void run() {
						applySettingResult(nCustomID, nReturn);
					}
				});
			} else if (pageFlipper.getCurrentView().getClass() != USBSchedulePage.class && pageFlipper.getCurrentView().getClass() != USBScheduleSettingPage.class) {
				if (pageFlipper.getCurrentView().getClass() == EnvirSensorPage.class) {
					if (nCustomID == 24) {
						AppLog.envirSettingPending = false;

						if (debugEnabled) {
							Log.e(tag, "Show Setting Fail");
						}

						showError(getResources().getString(R.string.str_setting_fail));
					}
				} else if (nCustomID != 0 && !AppLog.retryCgi) {
					if (pageFlipper.getCurrentView().getClass() == LiveView.class && nCustomID >= 1000) {
						return;
					}
					if (debugEnabled) {
						Log.e(tag, "Show Setting Fail");
					}
					showError(getResources().getString(R.string.str_setting_fail));
				}
			} else if (nCustomID == 36) {
				showError(getResources().getString(R.string.sp_failed_get_data));
			}
		}
	}

	/**
	 * Builds the decoder format and stores it in mediaFormat as well as returning it; returns null
	 * when nSampleFreq is not in the AAC rate table, so no codec-specific data is made.
	 */
	private MediaFormat createAacMediaFormat(int nProfileType, int nSampleFreq, int nChl) {
		mediaFormat = new MediaFormat();
		mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, nProfileType);
		mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, nSampleFreq);
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, nChl);

		// A rate's position in this list is its 4-bit AAC sampling frequency index; example: 16000
		// Hz is index 8.
		int[] sampleRateTable = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000 };
		int j = 0;
		int kIndex = -1;
		for (int i = 0; i < sampleRateTable.length; i++) {
			if (sampleRateTable[i] == nSampleFreq) {
				if (debugEnabled) {
					Log.e("TAG", "kSamplingFreq " + sampleRateTable[i] + " i : " + i);
				}
				kIndex = i;
			}
		}

		if (kIndex == -1) {
			return null;
		}

		// AudioSpecificConfig: 5 bits object type, 4 bits frequency index, 4 bits channel config
		ByteBuffer csd = ByteBuffer.allocate(2);
		// Example: profile 2, 16000 Hz (index 8), 2 channels gives (2 << 3) | (8 >> 1) = 0x14 and
		// ((8 & 1) << 7) | (2 << 3) = 0x10; with 1 channel the second byte is 0x08.
		csd.put((byte) ((nProfileType << 3) | (kIndex >> 1)));
		csd.position(1);
		csd.put((byte) (((kIndex & 1) << 7) | (nChl << 3)));
		// flip sets limit 2 and position 0 so the decoder reads both bytes.
		csd.flip();
		mediaFormat.setByteBuffer("csd-0", csd);

		for (; j < csd.capacity(); j++) {
			if (debugEnabled) {
				Log.e("TAG", "csd : " + byteToHex(csd.array()[j]));
			}
		}

		return mediaFormat;
	}

	/**
	 * Chooses the stream path and frame rate for models with three profiles: streamProfile 3 uses
	 * path 1, 2 uses path 2, 1 uses path 3. Example: profile 1 selects rtspPath3 and framerate3. A
	 * null ipCam returns an empty path and leaves the frame rate unchanged.
	 */
	public String loadStreamProfile(AppState ipCam) {

		String strPath;

		if (ipCam != null) {
			int profile = AppState.streamProfile;
			if (profile == 3) {
				AppLog.streamSettings.type = 3;
				AvSettings.AvConfig av = AppState.avSettings.av;
				strPath = av.rtspPath1;
				AppLog.frameRate = av.framerate1;
            } else if (profile == 2) {
				AppLog.streamSettings.type = 2;
				AvSettings.AvConfig av = AppState.avSettings.av;
				strPath = av.rtspPath2;
				AppLog.frameRate = av.framerate2;
            } else if (profile == 1) {
				AppLog.streamSettings.type = 1;
				AvSettings.AvConfig av = AppState.avSettings.av;
				strPath = av.rtspPath3;
				AppLog.frameRate = av.framerate3;
            } else {
                AppLog.streamSettings.type = 3;
				AvSettings.AvConfig av = AppState.avSettings.av;
				strPath = av.rtspPath1;
				AppLog.frameRate = av.framerate1;
            }
		} else {
			strPath = "";
		}
		if (debugEnabled) {
			Log.e(tag, "load profile = " + strPath + ", frame rate = " + AppLog.frameRate);
		}
		return strPath;
	}

    public void hideTopBar() {
        topBar.setVisibility(View.GONE);
    }

	/**
	 * The layout is inflated first because every step after it uses the buttons and the flipper.
	 * The push client queries the badge count at once, animations load before their listeners are
	 * attached, and the top bar starts in its logged-out look.
	 */
	public void initPage() {
		inflateLayout();

		epns = new EPNSCls(activity.getApplicationContext());
		epns.setCallback(result -> onPushMessage(result));
		epns.queryPushNum();
		inFromLeftAnim = AnimationUtils.loadAnimation(getContext(), R.anim.m_in_from_left);
		inFromRightAnim = AnimationUtils.loadAnimation(getContext(), R.anim.m_in_from_right);
		outToLeftAnim = AnimationUtils.loadAnimation(getContext(), R.anim.m_out_to_left);
		outToRightAnim = AnimationUtils.loadAnimation(getContext(), R.anim.m_out_to_right);

		setAnimationListeners();

		IntentFilter filter = new IntentFilter();
		filter.addAction("action.next");
		filter.addAction("action.back");
		filter.addAction("action.back2device");
		filter.addAction("com.garmetra.edilife.gcm.recv.pn");
		filter.addAction("action.show.waiting");
		filter.addAction("action.hide.waiting");
		filter.addAction("action.show.ptz.icon");

		// Paired with the unregister in pauseView; resumeView registers the receiver again.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(actionReceiver, filter);

		leftButton.setImageResource(R.drawable.ic_door);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setEnabled(true);
		rightButton.setImageResource(R.drawable.m_top_setting_grey);
        rightButton.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.GONE);
		newNotifyIcon.setVisibility(View.GONE);
		addLiveViewPage();
		// The settings button stays disabled after the live view is added; message 0 enables it
		// once login succeeds with the live view shown.
		rightButton.setEnabled(false);
	}

	/**
	 * Builds the login request after a connect: the post data is a "get" command carrying the
	 * model's settings object, deviceConfig for one model and deviceState for the rest. The reply
	 * comes back as job 10.
	 */
	public void onConnectSuccess() {

		String strPostData_login;
		if (debugEnabled) {
			Log.e(tag, "connect success to login");
		}

		if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
			strPostData_login = JsonUtils.buildCommandJson("VENDOR", AppState.duid, AppState.deviceMac, "get", AppState.deviceConfig);
		} else {
			DeviceStateModel store = AppState.deviceState;
			if (store != null) {
				// Both lists are emptied so the request carries no entries left from an earlier
				// session.
				store.events.musicList = new ArrayList<>();
				AppState.deviceState.smartbridge.device = new ArrayList<>();
			}
			strPostData_login = JsonUtils.buildCommandJson("VENDOR", AppState.duid, AppState.deviceMac, "get", AppState.deviceState);
		}

		if (debugEnabled) {
			Log.e(tag, "callbackConnect,login (create) strJSONData =\n" + strPostData_login);
			Log.e(tag, "Ready2login");
		}

        // The credentials come from AppState, filled by getDataBase or by a password change.
        LoginRequest loginPayload = new LoginRequest(AppState.duid, AppState.username, AppState.password, "/edilife.cgi");
		String strJSONData = JsonUtils.toJson(loginPayload);
		AppLog.log("callbackConnect,before login");
		lifeManager.login(strJSONData, strPostData_login);
	}

	/**
	 * Entry point for audio from the SDK. It measures the first-chunk gap, drops stale or lagging
	 * chunks, releases the track when audio is disabled, and plays only while the live view is
	 * shown: formats 0 to 2 through writeAudioData, 3 and 4 through decodeAacAudio, any other
	 * format ignored.
	 */
	public void handleAudioData(byte[] bpAudio, int nDataSize, int nFormat, long recvTimeStamp) {

		// The gap is measured before the drop checks below, so a chunk that is later dropped still
		// counts.
		if (this.dataCounter == 0) {
			this.firstDataTime = recvTimeStamp;
			this.dataCounter++;
		} else if (this.dataCounter == 1) {
			this.firstDataDelta = (recvTimeStamp - this.firstDataTime);
			this.dataCounter++;
		}

		long delay = Calendar.getInstance().getTimeInMillis() - recvTimeStamp;
		// Example: a chunk received 4500 ms ago is dropped; after a slow write only one chunk is
		// skipped, since the flag is cleared here.
		if ((this.audioSilent) || (delay >= 4000)) {
			Log.e(this.tag, "skip audio track");
			this.audioSilent = false;
			return;
		}

		if (nDataSize <= 0) {
			Log.e(this.tag, "nDataSize <= 0");
			return;
		}

		// Turning audio off releases the track, so turning it on again builds a new one and
		// re-measures the first-chunk gap.
		if (!AppLog.audioAllowed || !AppLog.audioOn) {
			releaseAudioTrack();
		} else {
			if ((this.audioFormat != -1) && (this.audioFormat != nFormat)) {
				this.audioFormat = nFormat;
				releaseAudioTrack();
			}

			// Chunks arriving while another page is shown are discarded.
			if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
				LiveView lv = (LiveView) pageFlipper.getCurrentView();
				AudioStreamer streamer = lv.getRecordObj();
				// The listener is replaced on every chunk; when the talk-back recorder starts or
				// stops, a playing track is released so the next chunk rebuilds it with or without
				// the recorder's session.
				streamer.setListener(new AudioStreamer.Listener() {
					@Override
					public void onStarted() {
						Log.e(MainFrame.this.tag, "onSessionCreate");
						if (MainFrame.this.mTrack != null && MainFrame.this.mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							MainFrame.this.releaseAudioTrack();
						}
					}

					@Override
					public void onStopped() {
						Log.e(MainFrame.this.tag, "onSessionDestroy");
						if (MainFrame.this.mTrack != null && MainFrame.this.mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							MainFrame.this.releaseAudioTrack();
						}
					}
				});

				switch (nFormat) {
                    case 0:
                    case 1:
                    case 2:
                        writeAudioData(bpAudio, nDataSize, nFormat, streamer, recvTimeStamp);
                        break;
                    case 3:
                    case 4:
                        decodeAacAudio(bpAudio, nDataSize, nFormat, streamer, recvTimeStamp);
                        break;
                    default:
                        break;
                }

			}
		}
	}

	/**
	 * Dispatch point for all SDK job results. Job 100 and results for any other device are
	 * ignored. Any return other than 0 or -21 is a failure and goes to handleError, except -22 and
	 * job 91, which are dropped. Successes go to the callback for their job number; unlisted jobs
	 * are ignored.
	 */
	public void onJobResult(String strDUID, int nJob, int nCustomID, byte[] bpData, int nDataSize, int nReturn) {

		if (debugEnabled) {
			Log.e(tag, "JOB : " + nJob + ", returns : " + nReturn + ",nDataSize=" + nDataSize + ",type=" + AppState.tunnelType + ",DUID=" + strDUID);
		}

		// Job 100 is ignored before even the device check.
		if (nJob == 100) {
			return;
		}

		// Results for any device other than the current AppState.duid are ignored.
		if (!strDUID.equals(AppState.duid)) {
			return;
		}

		// -21 is handled as a success.
		if (nReturn != 0 && nReturn != -21) {
			if (nReturn != -22 && nJob != 91) {
				handleError(nReturn, nJob, nCustomID);
			}
			return;
		}

		if (nJob == 1) {
			onConnectCallback(bpData, nDataSize, nReturn);
		} else if (nJob == 10) {
			onLoginCallback(bpData, nDataSize);
		} else if (nJob == 11) {
			onCustomCallback(nCustomID, bpData, nDataSize, nReturn, nJob);
		} else if (nJob == 101) {
			onStartRtspSuccess(bpData, nDataSize);
		} else if (nJob == 102) {
			onStopRtspSuccess();
		} else if (nJob == 2) {
			onDisconnectCallback();
		} else if (nJob == 112) {
			onEventSnapshot(bpData, nCustomID);
		} else if (nJob == 150) {
			onStartSendAudio(nReturn);
		} else if (nJob == 152) {
			onStopSendAudio(nReturn);
		}
	}

	/**
	 * Resets the flipper so the live view is its only page, which later code relies on as child 0.
	 * The event button stays disabled until login succeeds. When the app was opened from a push
	 * (pushLaunchFlag exactly "1"), event lists are cleared and page target 1, which createPage
	 * maps to the event page, is requested.
	 */
	public void addLiveViewPage() {
		
		if (MyFrameLayout.appState == null) {
			return;
		}

		if (debugEnabled) {
			Log.e(tag, "Add LiveView Page");
		}

		AppLog.firstLoad = true;
		AppLog.liveMode = true;
		AppLog.eventMode = false;
		AppState.returningToDeviceList = false;
		// Sensor orientation lets the live view follow the device; the layout below is chosen from
		// the orientation at this moment.
		activity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		LiveView liveView = new LiveView(this, lifeManager);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hideTopBar();
			liveView.setLandscapeView(false);
		} else {
			showTopBar();
			liveView.setPortraitView(false);
		}

		((ImageView) liveView.rootView.findViewById(R.id.ic_event_icon)).setImageResource(R.drawable.m_icon_events);
        liveView.rootView.findViewById(R.id.ic_event).setEnabled(false);

		// Any pages from an earlier session are removed before the live view is added.
		pageFlipper.removeAllViews();

		detachFromParent(liveView);

		pageFlipper.addView(liveView);

		if (MyFrameLayout.appState != null) {
			String pendingTag = AppState.pushLaunchFlag;
			// Length 1 together with containing "1" means the flag equals "1".
			if (pendingTag != null && pendingTag.length() == 1 && AppState.pushLaunchFlag.contains("1")) {

				if (debugEnabled) {
					Log.e(tag, "click push, add Event page");
				}
				setAction(getContext(), "action.orientation.portrait");
				AppLog.liveMode = false;
				AppLog.eventMode = true;
				if (AppState.eventSettings == null) {
					AppState.eventSettings = new EventSettings();
				}
				List<EventRecord> items = AppState.eventSettings.events.eventList;
				if (items != null) {
					items.clear();
				}
				if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
					if (AppState.pairEventsConfig == null) {
						AppState.pairEventsConfig = new EventsConfig();
					}

					AppState.pairEventsConfig.pair.selectNumber = AppState.pairConfig.pair.selectNumber;
					AppState.pairEventsConfig.events.eventList.clear();
				}

				// The next page is requested rather than opened here, so it arrives through the
				// same "action.next" broadcast as a user tap.
				MyFrameLayout.setNextPageAction(getContext(), 1);
				cancelNotification();
				showWaitingByType(1);
			}
		}
	}

	/**
	 * Counts every frame in AppLog.frameCount but forwards it only while the live view is shown;
	 * frames received on other pages are dropped.
	 */
	public void handleVideoData(final byte[] bpVideo, final int nDataSize, final int nStreamType, final int nIFrame, final int nWidth, final int nHeight, final long recvTimeStamp) {
        AppLog.frameCount++;
		videoStartTime = System.currentTimeMillis();
		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			LiveView live = (LiveView) pageFlipper.getCurrentView();
			live.onFrameReceived(bpVideo, nDataSize, nStreamType, nIFrame, nWidth, nHeight, recvTimeStamp);
		}
		videoEndTime = System.currentTimeMillis();
	}

	/**
	 * The & 0xf0 mask drops sign extension, so negative bytes convert correctly; example: (byte)
	 * 0x9A gives "9A".
	 */
	public String byteToHex(byte b) {
		char[] array = new char[2];
		array[0] = hexDigits[(b & 0xf0) >> 4];
		array[1] = hexDigits[b & 0x0f];
		return new String(array);
	}

	/**
	 * Animation callbacks only post work, so the page is touched after the animation callback has
	 * returned.
	 */
	public void onNextAnimationEnd() {
		handler.post(new Runnable() {
			public void run() {
				onNextAnimationEndTask();
			}
		});
	}

	public void onNextAnimationStart() {
		handler.post(new Runnable() {
			public void run() {
				onNextAnimationStartTask();
			}
		});
	}

	/**
	 * Tunnel closed (job 2): live state becomes 2. On the live view a return to the device list
	 * ends here, audio is released when on, and paused or out-of-budget states stop. A password
	 * change or a non-relay tunnel within budget reconnects, counting a retry; relay reconnects
	 * only for a resolution change. The settings page reconnects after 5 s unless paused; other
	 * pages do nothing.
	 */
	public void onDisconnectCallback() {

		if (debugEnabled) {
			Log.e(tag, "callBackDisconnect");
		}

        AppState.liveState = 2;

		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			// returningToDeviceList marks a close that is already taking the user back. The flag is consumed
			// and no reconnect follows.
			if (AppState.returningToDeviceList) {
				if (debugEnabled) {
					Log.e(tag, "tunnel close, back to device");
				}
				AppState.returningToDeviceList = false;
				return;
			}
			// Audio is released before the paused and budget checks, so it stops even when no
			// reconnect follows.
			if (AppLog.audioOn) {
				pendingMessage = handler.obtainMessage(11);
				handler.sendMessage(pendingMessage);
			}
			if (viewPaused) {
				return;
			}

			if (AppLog.retryCount > 3) {
				return;
			}

			// This path is reached after onPasswordConfirm disconnects, so the reconnect uses the
			// new credentials; message 0 clears the flag after login.
			if (AppState.passwordChanged) {
				if (debugEnabled) {
					Log.e(tag, "Change New Acc,Pass, Reconnect");
				}
				AppLog.retryCount++;

				pendingMessage = handler.obtainMessage(6);
				handler.sendMessage(pendingMessage);
				return;
			}

			if (AppState.tunnelType == null) {
				return;
			}

			if (AppLog.retryCount <= 3 && !AppState.tunnelType.equals("RELAY")) {
				if (debugEnabled) {
					Log.e(tag, "Reconnect,nRetryCount=" + AppLog.retryCount);
				}

				AppLog.retryCount++;
				pendingMessage = handler.obtainMessage(6);
				handler.sendMessage(pendingMessage);
			} else if (AppState.tunnelType.equals("RELAY") && AppLog.resolutionChange) {
				if (debugEnabled) {
					Log.e(tag, "on Relay mode, change resolution");
				}

				pendingMessage = handler.obtainMessage(6);
				handler.sendMessage(pendingMessage);
			}
		} else if (pageFlipper.getCurrentView().getClass() == IpcamSetting.class) {
			if (viewPaused) {
				return;
			}
			if (debugEnabled) {
				Log.e(tag, "change PWD, tunnel close, wait 5s Reconnect");
			}
			// Reconnecting after 5 s rather than at once gives the device time to come back after
			// its password change, as the log notes.
			handler.postDelayed(new Runnable() {
				public void run() {
					restartLiveStream();
				}
			}, 5000L);
		}

	}

	/**
	 * Removes the last child, the page that was left, whenever more than one page remains, so the
	 * live view at index 0 stays. The new current page then updates and the back button, disabled
	 * at animation start, is re-enabled.
	 */
	public void onPreviousAnimationEnd() {
		Log.e(tag, "onPreviousAnimationEnd");

		int viewCount = pageFlipper.getChildCount();
		if (viewCount > 1) {
			pageFlipper.removeViewAt(viewCount - 1);
			System.gc();
		}

		MyFrameLayout page = (MyFrameLayout) pageFlipper.getCurrentView();
		page.updatePage();
		leftButton.setEnabled(true);
	}

	/**
	 * Event data arrived (job 112): the overlay is hidden and the file-pending flag cleared on any
	 * page.
	 */
	public void onEventSnapshot(byte[] bpData, int nCustomID) {
		hidePageWaiting();
		AppLog.filePending = false;
		if (pageFlipper.getCurrentView().getClass() == EventPage.class) {
			EventPage eventPage = (EventPage) pageFlipper.getCurrentView();
			// Ids 1000 to 1999 carry list snapshots, with the item index as id minus 1000;
			// example: id 1003 fills item 3. Other ids deliver an event file only while one is
			// being fetched.
			if (nCustomID >= 1000 && nCustomID < 2000) {
				eventPage.setGetEventsSnapshotOverNew(bpData, nCustomID - 1000);
			} else if (AppLog.eventFileFetching) {
				eventPage.setAVIFile(bpData);
			}
		}
	}

	/**
	 * Back navigation starts: the back button is disabled so repeated taps do nothing until
	 * onPreviousAnimationEnd.
	 */
	public void onPreviousAnimationStart() {
		Log.e(tag, "onPreviousAnimationStart");
		leftButton.setEnabled(false);

		// Returning to the live view re-applies the layout for the current orientation, landscape
		// hiding the top bar.
		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setLandscape(false);
			} else {
				setPortrait(false);
			}
		}

		MyFrameLayout page = (MyFrameLayout) pageFlipper.getCurrentView();
		Log.e(tag, "_page = " + page.getClass().getSimpleName());
		page.setTitle();
		page.setBtnStyle(1);

	}

    @Override
	public void onDataReceived(int nJob, int nCustomID, byte[] buffer, int size) {
	}

    public void onLiveTouch() {

		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			if (debugEnabled) {
				Log.e(tag, "LiveView layout on touch");
			}
			LiveView live = (LiveView) pageFlipper.getCurrentView();
			live.onTouchControl();
		}
	}

	/**
	 * Talk-back start succeeded (job 150): the live view's microphone control becomes usable.
	 */
	public void onStartSendAudio(int nReturn) {
		if (debugEnabled) {
			Log.e(tag, "callBack Start Send Audio,nReturn=" + nReturn);
		}

		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			LiveView live = (LiveView) pageFlipper.getCurrentView();
			live.setMicEnable(true);
		}
	}

	/**
	 * Finds the stored device whose duid equals AppState.duid and copies its credentials, mac,
	 * name, stream profile and model into AppState, also setting AppState.lifeManager. Returns
	 * null, leaving AppState unchanged, when the list is null or no entry matches.
	 */
	public DeviceInfo getDataBase() {
		if (debugEnabled) {
			Log.e(tag, "get DB to DeviceInformation");
		}
		List<DeviceInfo> list = AppState.databaseManager.getDevices();
		if (list == null) {
			Log.e(tag, "mDataBase = null, return");
			return null;
		}
		for (int idx = 0; idx < list.size(); idx++) {
			if (list.get(idx).duid.equals(AppState.duid)) {
				AppState.duid = list.get(idx).duid;
				AppState.lifeManager = lifeManager;
				AppState.username = list.get(idx).username;
				AppState.password = list.get(idx).password;
				AppState.deviceMac = list.get(idx).mac;
				AppState.cameraName = list.get(idx).name;
				AppState.streamProfile = list.get(idx).icStreamProfile;
				AppState.modelName = list.get(idx).modelName;
				return list.get(idx);
			}
		}
		return null;
	}

	public EPNSCls getEpns() {
		return epns;
	}

	public void onStopSendAudio(int nReturn) {
		if (debugEnabled) {
			Log.e(tag, "callBack Stop Send Audio,nReturn=" + nReturn);
		}

		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			LiveView live = (LiveView) pageFlipper.getCurrentView();
			live.setMicEnable(true);
		}
	}

	/**
	 * Pausing: the flag is set first so the stop and disconnect results this method triggers do
	 * not start reconnects, and the forced relay choice is cleared.
	 */
	public void pauseView() {
		if (debugEnabled) {
			Log.e(tag, "pauseView");
		}
		// The live view pauses, its stream stops and message 11 releases its media.
		viewPaused = true;
		AppLog.forceRelay = false;
		rightButton.setEnabled(true);
		leftButton.setEnabled(true);
		hidePageWaiting();
		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			((LiveView) pageFlipper.getCurrentView()).pauseLive();
			String strJSON = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
			lifeManager.stopRTSP(strJSON);
			pendingMessage = handler.obtainMessage(11);
			handler.sendMessage(pendingMessage);
		}
		// The cloud-storage page keeps its connection; any other page disconnects and drops cached
		// page instances.
		if (pageFlipper.getCurrentView().getClass() != CloudStoragePage.class) {
			String strJSON = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
			lifeManager.disconnect(strJSON);
			clearAllPageInstances();
		}
		// Broadcasts are not received while paused; resumeView registers again.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(actionReceiver);
	}

	/**
	 * Only a 201 result on the share page triggers its save.
	 */
	public void onShareResult(int code) {
		if (code == 201 && pageFlipper.getCurrentView().getClass() == SharePage.class) {
			((SharePage) pageFlipper.getCurrentView()).onSave();
		}
	}

	/**
	 * Hides the top bar only when the live view is current; other pages keep their layout.
	 */
	public void setLandscape(boolean z) {
		ViewAnimator flipper = this.pageFlipper;
		if (flipper != null) {
			if (this.pageFlipper.getCurrentView().getClass() == LiveView.class) {
				hideTopBar();
				((LiveView) this.pageFlipper.getCurrentView()).setLandscapeView(z);
			}
		}
	}

	/**
	 * Shows the top bar on every page, and the live view also switches to portrait.
	 */
	public void setPortrait(boolean z) {
		showTopBar();
		ViewAnimator flipper = this.pageFlipper;
		if (flipper != null && flipper.getCurrentView().getClass() == LiveView.class) {
			((LiveView) this.pageFlipper.getCurrentView()).setPortraitView(z);
		}
	}

	/**
	 * Resuming clears the pause flag and resumes the live view.
	 */
	public void resumeView() {
		viewPaused = false;
		hidePageWaiting();
		if (pageFlipper.getCurrentView().getClass() == LiveView.class) {
			((LiveView) pageFlipper.getCurrentView()).resumeLive();
		}
		// Models without the pair settings reconnect through message 6, except on the
		// cloud-storage page, which kept its connection.
		if (!AppState.modelName.equalsIgnoreCase("IC-6220DC") && !AppState.modelName.equalsIgnoreCase("IC-6230DC")
				&& !AppState.modelName.equalsIgnoreCase("IC-3210W")) {
			if (pageFlipper.getCurrentView().getClass() != CloudStoragePage.class) {
				pendingMessage = handler.obtainMessage(6);
				handler.sendMessage(pendingMessage);
			}
		} else if (AppLog.liveMode) {
			AppLog.retryCount = 4;
			pendingMessage = handler.obtainMessage(50);
			handler.sendMessage(pendingMessage);
		}
		// The same actions as initPage, so the receiver handles the same broadcasts after a
		// resume.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.next");
		filter.addAction("action.back");
		filter.addAction("action.back2device");
		filter.addAction("com.garmetra.edilife.gcm.recv.pn");
		filter.addAction("action.show.waiting");
		filter.addAction("action.hide.waiting");
		filter.addAction("action.show.ptz.icon");
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(actionReceiver, filter);
	}

	public void showTopBar() {
		topBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Clicks are ignored while the flipper has no current page.
	 */
	@Override
	public void onClick(View v) {
		if (pageFlipper.getCurrentView() == null) {
			return;
		}
		if (v == leftButton) {
			onPageLeave();
		} else if (v == rightButton) {
			onSave();
		} else if (v == switchButton) {
			onSwitchClick(v);
		} else if (v == editButton) {
			onEditClick();
		}
	}

	@Override
	public void onPageLeave() {
		if (debugEnabled) {
			Log.e(tag, "Btn_Left Click");
		}
		// The back button is disabled during backward animations, so a tap during a flip does
		// nothing.
		if (pageFlipper != null && leftButton.isEnabled()) {
			hidePageWaiting();
			Log.e(tag, "before left click, page=" + pageFlipper.getCurrentView().getClass().getSimpleName());
			((MyFrameLayout) pageFlipper.getCurrentView()).onPageLeave();
		}
	}

	/**
	 * Starts the stream for the current model and sets rtspPending so a failed start is retried by
	 * handleError; the reply arrives as job 101. Two single-profile groups use path 1 or path 2,
	 * the pair-setting models use pairAvSettings, and the rest pick a path through
	 * loadStreamProfile.
	 */
	public void startRtsp(AppState ipam) {

		if (ipam == null) {
			return;
		}

		AppLog.rtspPending = true;
		if (AppState.modelName.equalsIgnoreCase("IC-3140W") || AppState.modelName.equalsIgnoreCase("IC-3116W")) {
			String profile = AppState.avSettings.av.rtspPath1;
			String resolution = AppState.stream1Settings.av.resolution1;
			if (AppState.modelName.equalsIgnoreCase("IC-3140W")) {
				if (debugEnabled) {
					Log.e(tag, "single Profile 3140, startRTSP = " + profile + ", Resolution = " + resolution);
				}
			} else {
				if (debugEnabled) {
					Log.e(tag, "single Profile 3116, startRTSP = " + profile + ", Resolution = " + resolution);
				}
			}

			StartRtspRequest rtspRequest = new StartRtspRequest(AppState.duid, AppState.avSettings.av.rtspPort, profile);

			String strJSONData = JsonUtils.toJson(rtspRequest);
			lifeManager.startRTSP(strJSONData);

		} else if (AppState.modelName.equalsIgnoreCase("IC-5150W") || AppState.modelName.equalsIgnoreCase("IC-5160GC") || AppState.modelName.equalsIgnoreCase("IC-5170SC")) {
			String profile = AppState.avSettings.av.rtspPath2;
			String resolution = AppState.stream2Settings.av.resolution2;
			if (debugEnabled) {
				if (AppState.modelName.equalsIgnoreCase("IC-5150W")) {
					Log.e(tag, "single Profile 5150, startRTSP = " + profile + ", Resolution = " + resolution);
				} else if (AppState.modelName.equalsIgnoreCase("IC-5160GC")) {
					Log.e(tag, "single Profile 5160, startRTSP = " + profile + ", Resolution = " + resolution);
				} else {
					Log.e(tag, "single Profile 5170, startRTSP = " + profile + ", Resolution = " + resolution);
				}
			}

			StartRtspRequest rtspRequest = new StartRtspRequest(AppState.duid, AppState.avSettings.av.rtspPort, profile);

			String strJSONData = JsonUtils.toJson(rtspRequest);
			lifeManager.startRTSP(strJSONData);

		} else if (AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC") || AppState.modelName.equalsIgnoreCase("IC-3210W")) {
			SettingsBundle.AvSettings av = AppState.pairAvSettings.av;
			String profile = av.rtspPath;
			String resolution = av.resolution;
			if (debugEnabled) {
				if (AppState.modelName.equalsIgnoreCase("IC-6220DC")) {
					Log.e(tag, "MJPG Profile 6220, startRTSP = " + profile + ", Resolution = " + resolution);
				} else if (AppState.modelName.equalsIgnoreCase("IC-6230DC")) {
					Log.e(tag, "MJPG Profile 6230, startRTSP = " + profile + ", Resolution = " + resolution);
				} else {
					Log.e(tag, "MJPG Profile 3210, startRTSP = " + profile + ", Resolution = " + resolution);
				}
			}
			StartRtspRequest rtspRequest = new StartRtspRequest(AppState.duid, AppState.pairAvSettings.av.rtspPort, profile);

			String strJSONData = JsonUtils.toJson(rtspRequest);
			lifeManager.startRTSP(strJSONData);

		} else {
			String profile = loadStreamProfile(ipam);
			if (debugEnabled) {
				Log.e(tag, "3 Profile, startRTSP profile = " + profile);
			}

			StartRtspRequest rtspRequest = new StartRtspRequest(AppState.duid, AppState.avSettings.av.rtspPort, profile);

			String strJSONData = JsonUtils.toJson(rtspRequest);
			lifeManager.startRTSP(strJSONData);
		}
	}

	@Override
	public void loadData() {
	}

	@Override
	public void setBtnStyle(int type) {
	}

	@Override
	public void setTitle() {
		titleText.setText("HomeCam");
	}

	@Override
	public void onSave() {
		if (debugEnabled) {
			Log.e(tag, "Btn_Right Click");
		}
		MyFrameLayout page = (MyFrameLayout) pageFlipper.getCurrentView();
		page.onSave();
	}

	/**
	 * Starts a connection whose result returns as job 1; ipcamConnecting lets onConnectCallback
	 * accept exactly one result, and live state 1 marks the connect in progress.
	 */
	public void connectDevice(LifeManager skLifeClient_LIVE, String strDUID, String strVendor, String strIP, String strMac, String strHost, String strPass) {

		AppLog.ipcamConnecting = true;
		AppState.liveState = 1;
		if (debugEnabled) {
			Log.e(tag, "connect, strDUID=" + strDUID);
		}

		// 3 forces a relay connection, 0 lets the SDK choose
		int tunnelType;
		String currentType = AppState.tunnelType;
		// Example: tunnelType "P2P" after a -20 error (forceRelay set) connects with type 3; a
		// null or any other tunnelType uses 0.
		if (currentType != null && currentType.equals("P2P") && AppLog.forceRelay) {
			tunnelType = 3;
		} else {
			tunnelType = 0;
		}

		DeviceRule rule = new DeviceRule(strDUID, strVendor, strIP, strMac, strHost, strPass, tunnelType);

		skLifeClient_LIVE.connect(JsonUtils.toJson(rule));
	}

	/**
	 * Same as connectDevice but always with tunnel type 3; message 12 uses it after a P2P connect
	 * fails with -20.
	 */
	public void connectByRelayOnly(LifeManager skLifeClient_LIVE, String strDUID, String strVendor, String strIP, String strMac, String strHost, String strPass) {

		AppLog.ipcamConnecting = true;
		AppState.liveState = 1;
		if (debugEnabled) {
			Log.e(tag, "connectByRelayOnly, strDUID=" + strDUID);
		}

		DeviceRule rule = new DeviceRule(strDUID, strVendor, strIP, strMac, strHost, strPass, 3);

		skLifeClient_LIVE.connect(JsonUtils.toJson(rule));
	}

	/**
	 * Decodes one AAC packet per call and plays at most one PCM buffer, with 1000 µs timeouts on
	 * both queues. The decoder and track are rebuilt when there is no track or its rate differs
	 * from sampleRate: format 4 uses a stereo decoder, format 3 a mono one.
	 */
	public void decodeAacAudio(byte[] bpAudio, int nDataSize, int nFormat, AudioStreamer streamer, long recvTimeStamp) {

		if (mTrack == null || mTrack.getSampleRate() != sampleRate) {

			if (nFormat == 4) {
				startAacDecoder(2);
			} else if (nFormat == 3) {
				startAacDecoder(1);
			}

			createAudioTrack(streamer, nFormat);

			mTrack.play();

			if (debugEnabled) {
				Log.e("audio", "init audio codec  finish nFormat=" + nFormat + " channel=" + mTrack.getChannelCount());
			}

		}

		// The first 4 bytes of each packet are a header
		int packetSize = nDataSize - 4;

		// Example: a 260-byte packet feeds 256 bytes; a packet of 4 bytes or fewer is skipped.
		if (packetSize <= 0) {
			return;
		}

		int inputIndex;
		int outputIndex;

		inputBuffers = mMediacodec.getInputBuffers();
		outputBuffers = mMediacodec.getOutputBuffers();
		// With no free input buffer within 1000 µs the packet is not queued and is lost; the
		// output side below still runs.
		inputIndex = mMediacodec.dequeueInputBuffer(1000);

		if (inputIndex >= 0) {

			pendingInputs++;
			ByteBuffer inputBuffer = mMediacodec.getInputBuffer(inputIndex);
			if (inputBuffer != null) {
				inputBuffer.put(bpAudio, 4, packetSize);
				// Presentation time 0 and no flags; playback timing comes from the receive
				// timestamp instead.
				mMediacodec.queueInputBuffer(inputIndex, 0, packetSize, 0, 0);
			}
		}

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		outputIndex = mMediacodec.dequeueOutputBuffer(bufferInfo, 1000);

		// Buffers-changed refreshes the array, format-changed records the timestamp used for
		// audioDelay, try-again plays nothing this call, and any other index is a real PCM buffer.
		switch (outputIndex) {
		case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			outputBuffers = mMediacodec.getOutputBuffers();
			break;
		case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			lastPresentationTime = recvTimeStamp;
			break;
		case MediaCodec.INFO_TRY_AGAIN_LATER:
			break;
		default:
			pendingInputs--;

			if (!codecStarted) {
				codecStarted = true;
				// Computed only once, from the first real output after the format change.
				audioDelay = (recvTimeStamp - lastPresentationTime) * pendingInputs;
			}

			ByteBuffer outputBuffer = outputBuffers[outputIndex];
			int pcmSize = bufferInfo.size;
			byte[] pcmData = new byte[pcmSize];
			outputBuffer.get(pcmData);
			outputBuffer.clear();

			// Paced like writeAudioData, but the wait is shortened by audioDelay rather than four
			// times firstDataDelta.
			if ((pcmSize > 0) && (mTrack != null)) {
				int lag = (int) (AppLog.audioLatency - audioDelay);
				while (lag + recvTimeStamp > Calendar.getInstance().getTimeInMillis()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {

					}
				}

				writeStartTime = System.currentTimeMillis();
				mTrack.write(pcmData, 0, pcmSize);
				writeEndTime = System.currentTimeMillis();
				float duration = (pcmSize / (mTrack.getSampleRate() * 2f * (mTrack.getChannelConfiguration() == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1)));
				// Example: 1280 bytes of 16000 Hz stereo last 1280 / 64000 = 0.02 s, so a write
				// blocking more than 10 ms makes the next chunk be skipped.
				if (writeEndTime - writeStartTime > duration * 500) {
					audioSilent = true;
				}
			}
			// Returning the buffer lets the codec reuse it for later packets.
			mMediacodec.releaseOutputBuffer(outputIndex, false);

			break;
		}

	}

	@Override
	public void updatePage() {
	}

	/**
	 * Inflates the layout into this view, places the waiting overlay hidden over the content area
	 * and wires the four top-bar buttons to onClick; initPage calls it first because everything
	 * else uses these fields.
	 */
	public void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.ic_main_frame, this, true);
		pageFlipper = (ViewFlipper) findViewById(R.id.ic_main_frame_lay_page);
		topBar = findViewById(R.id.ic_main_frame_lay_top_bar);
		// The overlay is built with the application context rather than this view's context.
		waitingPage = new WaitingPage(activity.getApplicationContext());
		waitingPage.setVisibility(View.GONE);
		FrameLayout content = (FrameLayout) findViewById(R.id.ic_main_frame_lay_content);
		content.addView(waitingPage);
		leftButton = (ImageButton) findViewById(R.id.m_main_frame_top_btn_left);
		rightButton = (ImageButton) findViewById(R.id.m_main_frame_top_btn_right);
        editButton = (ImageButton) findViewById(R.id.m_main_frame_top_btn_edit);
		titleText = (TextView) findViewById(R.id.m_main_frame_top_txt_title);
        newNotifyIcon = (ImageView) findViewById(R.id.m_main_frame_top_txt_new_notify);
        switchButton = (ImageButton) findViewById(R.id.m_main_frame_top_btn_switch);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
	}

	/**
	 * Runs deferred work by message number: 0 finishes login, 1 to 3 end the login worker, 4
	 * leaves for the device list, 5 and 52 refresh connect state, 6 and 12 reconnect, 7 and 11
	 * stop audio or media, 8 shows a countdown, 9 sets the PTZ icon, 10 shows refresh, 50 greys
	 * controls, 51 disconnects.
	 */
	public class MainHandler extends WeakHandler<MainFrame> {

		/**
		 * Holds its frame directly; since the handler is created in MainFrame's constructor, frame
		 * and the outer instance are the same object.
		 */
		public final MainFrame frame;

		public MainHandler(MainFrame frame) {
			this.frame = frame;
		}

		@Override
		public void handleMessage(Message msg) {

			Log.e("MainFrame", "handle Msg = " + msg.what);

			switch (msg.what) {
			case 0:
				// Login parsed: passwordChanged is cleared and the retry budget reset. On the live
				// view the settings and event buttons are enabled, the title set and the view
				// refreshed; most models then request AV settings (id 12) and the pair-setting
				// models send the pair config (id 40).
				AppState.passwordChanged = false;
				
				if (MyFrameLayout.appState == null) {
					return;
				}
				
				AppLog.retryCount = 0;
				Log.e("MainFrame", "Login success ,tunnel type=" + AppState.tunnelType + ",isLive=" + AppLog.liveMode + ", live_state=" + AppState.liveState);
                Log.e("MainFrame", "Login success ,b_isRetryCGI=" + AppLog.retryCgi);

				if (frame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
					LiveView liveView = (LiveView) frame.pageFlipper.getCurrentView();

					frame.rightButton.setEnabled(true);
					frame.rightButton.setImageResource(R.drawable.m_top_setting);
					liveView.rootView.findViewById(R.id.ic_event).setEnabled(true);
					((ImageView) liveView.rootView.findViewById(R.id.ic_event_icon)).setImageResource(R.drawable.m_icon_events_down);
					frame.titleText.setText(AppState.cameraName);

					liveView.refreshPage();
					if (!AppState.modelName.equalsIgnoreCase("IC-6220DC") && !AppState.modelName.equalsIgnoreCase("IC-6230DC") && !AppState.modelName.equalsIgnoreCase("IC-3210W")) {
						frame.sendCustomCommand("get", AppState.avSettings, 12);
					} else {
						if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
							Log.e("MainFrame", "nOnlineNumber=" + AppState.deviceConfig.status.onlineNumber + "\nnSelectNumber=" + AppState.deviceConfig.pair.selectNumber + "\nnPairSelectNum=" + AppState.deviceConfig.status.pairSelectNumber);

							// With someone already online and a different pair selected, the
							// device is marked in use, an error shown and the refresh button
							// offered; no pair config is sent.
							if (AppState.deviceConfig.status.onlineNumber > 0) {
								if (AppState.deviceConfig.pair.selectNumber != AppState.deviceConfig.status.pairSelectNumber) {
									AppState.deviceInUse = true;
									frame.showError(frame.getContext().getString(R.string.ic_live_In_Use));
									frame.pendingMessage = handler.obtainMessage(10);
									handler.sendMessage(frame.pendingMessage);
									return;
								}
								AppState.deviceInUse = false;
							}
						}
						frame.sendCustomCommand("do", AppState.pairConfig, 40);
					}
				} else {
					MyFrameLayout page = (MyFrameLayout) frame.pageFlipper.getCurrentView();
					
					// On other pages a retrying command or a push launch reloads the page;
					// otherwise only the date-time page reloads and the advanced page applies its
					// pending action.
					if (!AppLog.retryCgi && !AppState.pushLaunchFlag.contains("1")) {
						if (page.getClass() == DateTimePage.class) {
							page.loadData();
						} else if (page.getClass() == AdvancePage.class && AppLog.advancePending) {
							((AdvancePage) page).applyPendingAction();
						}
                    } else {
					    page.loadData();
					}
				}
				
				// The event page keeps the overlay; every other page hides it.
				if (frame.pageFlipper.getCurrentView().getClass() == EventPage.class) {
					break;
				}
				frame.hidePageWaiting();
				break;
			case 1:
				if (frame.pageFlipper.getCurrentView().getClass() == EnvirSensorHistory.class) {
					((EnvirSensorHistory) frame.pageFlipper.getCurrentView()).applySystemTime();
				}

				// The sensor-history page applies the system time before the worker is interrupted
				// and cleared.
				if (frame.workerThread != null) {
					frame.workerThread.interrupt();
				}

				frame.workerThread = null;
				break;
			case 2:
			case 3:
				if (frame.pageFlipper.getCurrentView().getClass() == EnvirSensorHistory.class) {
					((EnvirSensorHistory) frame.pageFlipper.getCurrentView()).stopLoading();
				}
				frame.hidePageWaiting();

				if (frame.workerThread != null) {
					frame.workerThread.interrupt();
				}
				frame.workerThread = null;
				break;
			case 4:
				Log.e("MainFrame", "MSG_BACK_2_DEVICE_PAGE");
				// An arg1 of -20 skips stopping the stream; any other value, including the default
				// 0, stops it first.
				if (msg.arg1 != -20) {
				    Log.e("MainFrame", "MSG_BACK_2_DEVICE_PAGE,arg1=" + msg.arg1);
					String strJSON = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
					frame.lifeManager.stopRTSP(strJSON);
				}
					
				LiveView live;
				if (frame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
					live = (LiveView) frame.pageFlipper.getCurrentView();
				} else {
					// Off the live view, child 0 is used because addLiveViewPage put the live view
					// there.
					live = (LiveView) frame.pageFlipper.getChildAt(0);
				}

				live.leftLiveView();
				frame.startBackToDeviceList();
				break;
			case 5:
				if (frame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
					Log.e("MainFrame", "MSG_UPDATE_CONNECT_STATE in LiveView page");
					LiveView liveView = (LiveView) frame.pageFlipper.getCurrentView();

					if (AppLog.liveMode) {
						liveView.updateConnectState();
					}
				}
				break;
			case 6:
				// The shared reconnect path: message 6 always reconnects with the stored duid, mac
				// and credentials.
				frame.connectDevice(frame.lifeManager, AppState.duid, "VENDOR", "www.vendor.example", AppState.deviceMac, AppState.username, AppState.password);
				break;
			case 7:
				if (frame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
					((LiveView) frame.pageFlipper.getCurrentView()).stopAudio();
				}
				break;
			case 8:
				// msg.obj must hold an Integer number of seconds; example: 5 shows the waiting
				// text followed by " 5s".
				int second = (Integer) msg.obj;
				frame.showWaiting(null, frame.getContext().getString(R.string.m_waitting) + " " + second + "s");
				break;
			case 9:
				if (frame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
					((LiveView) frame.pageFlipper.getCurrentView()).setPtzIcon(msg.arg1);
				}
				break;
			case 10:
				if (frame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
					((LiveView) frame.pageFlipper.getCurrentView()).showRefreshButton();
				}
				break;
			case 11:
				// The outer instance is the same frame, so this releases the live video decoder
				// and all audio.
				MainFrame.this.stopLiveViewAudio();
				break;
			case 12:
				frame.connectByRelayOnly(frame.lifeManager, AppState.duid, "VENDOR", "www.vendor.example", AppState.deviceMac, AppState.username, AppState.password);
				break;
			case 50:
				Log.e("MainFrame", "MSG_ERR_UPDATE_CONNECT_STATE, live_state = " + AppState.liveState);
				if (frame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
					// Disables what message 0 enabled: the settings button greys out and the event
					// button is disabled until the next login.
					frame.rightButton.setEnabled(false);
                    frame.rightButton.setImageResource(R.drawable.m_top_setting_grey);
                    LiveView liveView = (LiveView) frame.pageFlipper.getCurrentView();
                    liveView.rootView.findViewById(R.id.ic_event).setEnabled(false);
                    ((ImageView) liveView.rootView.findViewById(R.id.ic_event_icon)).setImageResource(R.drawable.m_icon_events);

                    liveView.updateConnectState();
                    liveView.setControlButtonsEnabled(false);
                }
				return;
			case 51:
				String strJSON = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
				frame.lifeManager.disconnect(strJSON);
				return;
			case 52:
				if (frame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
					Log.e("MainFrame", "MSG_SHOW_PAIR_ERR in LiveView page");
					LiveView liveView = (LiveView) frame.pageFlipper.getCurrentView();
					if (AppLog.liveMode) {
						liveView.updateConnectState();
					}
					frame.showError(frame.getContext().getString(R.string.ic_not_found_device));
				}
				return;
			default:
				return;
			}
		}
	}
}
