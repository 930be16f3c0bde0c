/*
 * Builds a fresh per-device AppState from the launch intent, then makes MainFrame the whole
 * content view and routes SDK callbacks and local broadcasts to it. Job results are posted to the
 * UI thread, while video and audio go straight to the frame on the calling thread. Pages talk back
 * through local broadcasts, which are registered only while the activity is resumed. Through them
 * a page can end the visit with a result code, change the orientation, or ask for a cloud sign-in.
 * The sign-in's answer comes back through authResultLauncher to the cloud storage page. A static
 * instance lets other code reach the activity while it exists.
 */
package com.garmetra.edilife.ipcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.ipcam.cloud.WebAuthActivity;
import com.garmetra.edilife.ipcam.page.CloudStoragePage;
import com.garmetra.edilife.ipcam.page.MainFrame;
import com.garmetra.sdk.LifeManager;

import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;
import app.model.AppLog;
import app.model.AppState;
import app.model2.AvSettings;
import app.model2.DeviceReport;
import app.model2.DeviceStateModel;
import app.model2.DewrapSettings;
import app.model2.MailSettings;
import app.model2.MusicEventConfig;
import app.model2.NtpSettings;
import app.model2.SensorSettings;
import app.model2.Stream2Settings;
import app.model2.VideoSettings;
import app.settings.PairOnlyConfig;
import bridge.BridgeConfig;
import bridge.BridgeInfo;
import cloud.CloudSettings;

/**
 * Hosts the camera's MainFrame for the device named by the launch intent's switch.data
 * (DeviceStatusRequest JSON), and hands the result back to MainActivity: RESULT_OK, or 99 firmware
 * upgrading, 98 reboot, 97 reset.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * The same extra key carries the device JSON in and the reply JSON out.
     */
    private static final String SWITCH_DATA = "com.garmetra.edilife.mainactivity.switch.data";
    /**
     * Dropbox sign-in that asks for a token; the token comes back in the fragment of the redirect
     * that onAuthResult parses.
     */
    private static final String DROPBOX_AUTH_URL = "https://www.dropbox.com/oauth2/authorize?response_type=token&redirect_uri=myrest://myStep.com";
    /**
     * Google sign-in that asks for an authorization code, which onAuthResult reads from the
     * result's code extra.
     */
    private static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/auth?response_type=code&redirect_uri=http://localhost/&scope=https://www.googleapis.com/auth/drive.file";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity.
     */
    private static HomeActivity instance;
    /**
     * Read from the display metrics at creation and never refreshed on rotation, so they keep the
     * orientation the activity had in onCreate.
     */
    private static int screenWidth, screenHeight;

    private MainFrame mainFrame;
    private LifeManager lifeManager;
    private boolean paused = false;

    /**
     * Opens the cloud sign-in page and the system settings pages. Only a sign-in page answers
     * RESULT_OK with data; its token or code goes to the cloud storage page in front.
     */
    public ActivityResultLauncher<Intent> authResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAuthResult(result));

    /**
     * Registered in onResume and removed in onPause; actions it does not know are ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.show.device")) {
                // Pages that end the visit (reboot, reset, upgrade) put their result code in RESULT.
                finishWithResult(intent.getIntExtra("RESULT", RESULT_OK));
            } else if (action.equals("action.orientation.portrait")) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (action.equals("action.orientation.sensor")) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else if (action.equals("action.get.dropbox.oauth2")) {
                // Both sign-ins open WebAuthActivity through the launcher, and the reply is
                // handled in onAuthResult.
                openSignIn(DROPBOX_AUTH_URL);
            } else if (action.equals("action.get.google.auth.code")) {
                openSignIn(GOOGLE_AUTH_URL);
            }
        }
    };

    private LifeManager.LifeCallbackListener lifeCallback = new LifeManager.LifeCallbackListener() {
        @Override
        public void onMainEvent(String devid, int job, int customId, byte[] data, int len, int ret) {
            // Hands the job to the main thread, where pages can update views; runOnUiThread runs
            // it at once if the call is already on that thread.
            runOnUiThread(() -> mainFrame.onJobResult(devid, job, customId, data, len, ret));
        }

        // Video and audio are handled on the SDK's thread; the frame posts what touches views.
        @Override
        public void onVideoFrame(String devid, byte[] data, int size, int format, int streamId, int width, int height, long timestamp) {
            mainFrame.handleVideoData(data, size, format, streamId, width, height, timestamp);
        }

        @Override
        public void onAudioData(String devid, byte[] data, int size, int format, long timestamp) {
            mainFrame.handleAudioData(data, size, format, timestamp);
        }
    };

    /**
     * Null before the first onCreate and after the current activity is destroyed.
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    /**
     * A page leaving for the live view passes the orientation the live view takes (SENSOR).
     */
    public void setPageState(int state) {
        setScreenOrientation(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means nothing from an earlier instance is
        // restored; everything is rebuilt from the intent below.
        super.onCreate(null);
        instance = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // The launch intent must carry this extra: the lines below read the report without a null
        // check.
        AppState.deviceReport = JsonUtils.parseJson(getIntent().getStringExtra(SWITCH_DATA), DeviceReport.class);
        // The SDK and the database are shared singletons, published in AppState so pages can reach
        // them.
        lifeManager = LifeManager.getInstance();
        AppState.lifeManager = lifeManager;
        AppState.databaseManager = DatabaseManager.getInstance(getApplicationContext());
        AppState.duid = AppState.deviceReport.deviceUid;
        // event 1 comes from a notification: the frame opens the event page first.
        AppState.pushLaunchFlag = AppState.deviceReport.event == 1 ? "1" : "0";
        // The channel of a multi-channel camera (subno) selects its pair.
        AppState.pairConfig = new PairOnlyConfig();
        if (AppState.deviceReport.subNumber != null) {
            // subNumber is a string, and a value that is not a number makes parseInt throw. "2"
            // selects pair number 2.
            AppState.pairConfig.pair.selectNumber = Integer.parseInt(AppState.deviceReport.subNumber);
        }
        // Every per-device setting in AppState is replaced or set to null, so nothing from the
        // device shown before carries into this visit. firmwareSettings stays null until the
        // advance page runs a check.
        AppState.tunnelType = null;
        AppState.deviceState = new DeviceStateModel();
        AppState.avSettings = new AvSettings();
        AppState.stream1Settings = new VideoSettings();
        AppState.stream2Settings = new Stream2Settings();
        AppState.dewrapSettings = new DewrapSettings();
        AppState.firmwareSettings = null;
        AppState.bridgeConfig = new BridgeConfig();
        AppState.bridgeInfo = new BridgeInfo();
        AppState.cloudSettings = new CloudSettings();
        AppState.smtpConfig = new MailSettings();
        AppState.sensorSettings = new SensorSettings();
        AppState.ntpSettings = new NtpSettings();
        AppState.musicConfig = new MusicEventConfig();
        // Resets the retry count and the dialog flags for the same reason.
        AppLog.retryCount = 0;
        AppLog.passwordDialogShown = false;
        AppLog.messageShowing = false;

        mainFrame = new MainFrame(this, lifeManager);
        mainFrame.getDataBase();
        setContentView(mainFrame);
        // Slides in from the top; finish plays the opposite animation.
        overridePendingTransition(R.anim.m_in_from_top, R.anim.m_freeze);
        MainFrame.handler.sendEmptyMessage(6);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // LifeManager is a shared singleton, so the listener is set again on every resume, not
        // just once at creation.
        lifeManager.setLifeCallbackListener(lifeCallback);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.show.device");
        filter.addAction("action.orientation.portrait");
        filter.addAction("action.orientation.sensor");
        filter.addAction("action.get.dropbox.oauth2");
        filter.addAction("action.get.google.auth.code");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionReceiver, filter);
        // The frame registers its own receiver when it is built, so only a return from pause resumes it.
        if (paused) {
            paused = false;
            mainFrame.resumeView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered first, so no page broadcast is handled while the frame is paused.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionReceiver);
        paused = true;
        mainFrame.pauseView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer HomeActivity may already have set itself as instance; this check keeps that
        // reference intact.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes each rotation on to the frame. Any orientation that is not landscape, including
        // an undefined one, goes to setPortrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainFrame.setLandscape(false);
        } else {
            mainFrame.setPortrait(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the frame instead of finishing, so the page in front decides what
        // happens; AdvancePage, for one, sends action.back.
        mainFrame.onPageLeave();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.m_fade_in, R.anim.m_out_to_top);
    }

    /**
     * The launch intent goes back with the device's duid as DeviceStatusRequest JSON.
     */
    private void finishWithResult(int resultCode) {
        // The reply carries only the duid, so the caller can tell which device the result code
        // belongs to.
        DeviceStatusRequest status = new DeviceStatusRequest();
        status.duid = AppState.duid;
        // Reuses the launch intent as the result data, so its other extras go back too and
        // SWITCH_DATA is overwritten with the reply.
        Intent data = getIntent();
        data.putExtra(SWITCH_DATA, JsonUtils.toJson(status));
        setResult(resultCode, data);
        finish();
    }

    private void openSignIn(String url) {
        Intent intent = new Intent(this, WebAuthActivity.class);
        intent.putExtra("url", url);
        authResultLauncher.launch(intent);
    }

    /**
     * Dropbox answers with its redirect URI (access_token and uid in the fragment), Google with
     * the authorization code in "code"; both go to the cloud storage page in front.
     */
    private void onAuthResult(ActivityResult result) {
        Intent data = result.getData();
        // Ignores a cancelled sign-in, an empty result, and any result that arrives while the page
        // in front is not exactly CloudStoragePage; a subclass would not match.
        if (result.getResultCode() != RESULT_OK || data == null
                || mainFrame.pageFlipper.getCurrentView().getClass() != CloudStoragePage.class) {
            return;
        }
        CloudStoragePage page = (CloudStoragePage) mainFrame.pageFlipper.getCurrentView();
        if (data.getData() != null) {
            // The fragment is written like a query string, so prefixing ? lets Uri read its
            // fields. A fragment access_token=T&uid=U gives uid U and token T, which are passed
            // with provider 0.
            Uri fields = Uri.parse("?" + data.getData().getFragment());
            page.setLoggedIn(true, true, fields.getQueryParameter("uid"), fields.getQueryParameter("access_token"), 0);
        } else if (data.getStringExtra("code") != null) {
            // With no redirect URI but a code extra, this is the Google case, passed with an empty
            // id and provider 1.
            page.setLoggedIn(true, true, "", data.getStringExtra("code"), 1);
        }
    }
}
