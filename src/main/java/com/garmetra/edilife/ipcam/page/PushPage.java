/*
 * Shows the camera's push-notification switches and sends the edited settings to the camera in one
 * request. The constructor inflates the layout, loads the flags from AppState.deviceState into a
 * fresh PushEventConfig and into one boolean per switch, binds the buttons, and paints the
 * switches. Each tap flips a boolean and the matching pushConfig field or fields. onSave sends the
 * whole pushConfig and shows a waiting view. Only when onDataReceived gets status 8 are the flags
 * copied back into AppState.deviceState, after which the page goes back.
 */
package com.garmetra.edilife.ipcam.page;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.HomeActivity;
import com.garmetra.sdk.LifeManager;

import java.util.Objects;

import app.model.AppLog;
import app.model.AppState;

import app.model2.PushEventConfig;

/**
 * Settings page for the camera's push-notification switches. Toggles edit pushConfig only. The
 * shared AppState.deviceState is written only after the camera confirms the set request.
 */
public class PushPage extends MyFrameLayout implements View.OnClickListener {
    private MainFrame frame;
    private LifeManager lifeManager;
    private String logTag = "PushPage";
    private Boolean debugEnabled = false;
    private Context context;
    /**
     * Working copy of the settings that is sent on save. It is filled from AppState.deviceState in
     * loadState and changed only by onClick.
     */
    private PushEventConfig pushConfig; //用途推送配置
    private RelativeLayout soundSelectLayout;
    private ImageButton pushButton,soundPushButton,motionPushButton;
    private ImageButton reconnectPushButton,lowBatteryButton;
    private ImageButton envirPushButton;
    /**
     * UI mirrors of the pushConfig flags. Each is true when its flag is non-zero, and onClick
     * keeps each one in step with pushConfig.
     */
    private boolean pushEnabled,soundPushEnabled,motionPushEnabled;
    private boolean reconnectPushEnabled,lowBatteryEnabled,envirPushEnabled;
    /**
     * Copied from AppState.modelName at the end of loadState. updateLayoutsForModel reads it, so
     * loadState must run before refreshViews.
     */
    private String deviceModel;

    public PushPage(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        this.frame =  mainFrame;
        this.context = getContext();
        this.lifeManager = lifeManager;
        init();
    }

    @Override
    public void setBtnStyle(int pageId) {
        styleButton(frame.rightButton, R.drawable.m_done, 0, true);
    }

    @Override
    public void setTitle() {
        frame.titleText.setText(R.string.settings_notify_push);
    }

    @Override
    public void updatePage() {
        AppLog.currentPage =  getPageIndex(getClass().getSimpleName());
    }

    @Override
    public void onPageLeave() {
        frame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppLog.currentPage = 0;
    }

    @Override
    public void loadData() {
        sendCustomCgi();
    }

    /**
     * Hides the environment-sensor and low-battery rows first, then shows rows for the model. The
     * first matching branch wins. For example, "ic-6220dc" hides the sound row, shows the
     * low-battery row and relabels the motion row for PIR. An unlisted model keeps both rows
     * hidden and leaves the sound and motion rows as the layout sets them.
     */
    private void updateLayoutsForModel(){
        findViewById(R.id.ic_envir_sensor_layout).setVisibility(View.GONE);
        findViewById(R.id.ic_low_battery_layout).setVisibility(View.GONE);
        if (deviceModel.equalsIgnoreCase("IC-7113W")) {
            findViewById(R.id.ic_envir_sensor_layout).setVisibility(View.VISIBLE);
        } else if (deviceModel.contains("IC-9110W") || deviceModel.equalsIgnoreCase("IC-7112W") || deviceModel.equalsIgnoreCase("IC-3116W")) {
            findViewById(R.id.ic_sound_layout).setVisibility(View.GONE);

        } else if (deviceModel.equalsIgnoreCase("IC-6220DC") || deviceModel.equalsIgnoreCase("IC-6230DC")) {
            ((TextView)findViewById(R.id.ic_motion_push_txt)).setText(R.string.ic_setting_camera_confirm_PIR_Push);
            findViewById(R.id.ic_sound_layout).setVisibility(View.GONE);
            findViewById(R.id.ic_low_battery_layout).setVisibility(View.VISIBLE);

        } else if (deviceModel.equalsIgnoreCase("IC-3210W")) {
            findViewById(R.id.ic_motion_layout).setVisibility(View.GONE);
            findViewById(R.id.ic_sound_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.ic_low_battery_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The order matters. The layout must be inflated before bindViews can find the buttons, and
     * loadState must set the flags and deviceModel before refreshViews uses them.
     */
    private void init(){
        LayoutInflater.from(context).inflate(R.layout.ic_push_page, this, true);
        loadState();
        bindViews();
        refreshViews();
    }

    private void refreshViews(){
        setSwitchState(pushEnabled,pushButton);
        // The detail rows are shown only while the master switch is on. The IC-push case in
        // onClick keeps this in step.
        setViewVisible(pushEnabled,findViewById(R.id.ic_push_detail));
        setSwitchState(soundPushEnabled,soundPushButton);
        setSwitchState(motionPushEnabled,motionPushButton);
        setSwitchState(reconnectPushEnabled,reconnectPushButton);
        setSwitchState(lowBatteryEnabled,lowBatteryButton);
        setSwitchState(envirPushEnabled,envirPushButton);
        updateLayoutsForModel();
    }


    @Override
    public void onSave(){
        // The waiting view stays up until onDataReceived handles the reply.
        showWaitingByType(1);
        sendConfig();
    }

    /**
     * Copies all eight event flags, so a set request carries every field and not only the toggled
     * ones. pushConfig must already exist.
     */
    private void loadConfig(){
        pushConfig.events.pushEnable = AppState.deviceState.events.pushEnable;
        pushConfig.events.mdPnEnable = AppState.deviceState.events.mdPnEnable;
        pushConfig.events.pirPnEnable = AppState.deviceState.events.pirPnEnable;
        pushConfig.events.sdPnEnable = AppState.deviceState.events.sdPnEnable;
        pushConfig.events.reconnectPush = AppState.deviceState.events.reconnectPush;
        pushConfig.events.batteryLowPnEnable = AppState.deviceState.events.batteryLowPnEnable;
        pushConfig.events.temperaturePnEnable =  AppState.deviceState.events.temperaturePnEnable;
        pushConfig.events.moisturePnEnable =  AppState.deviceState.events.moisturePnEnable;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openChannelSettings(){
        // The channel is created only when the ID is not yet registered, so the settings screen
        // opened below has a channel to show.
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notifyMgr.getNotificationChannel("EDILIFE_CHANNEL_ID") == null){
            String channelId = "EDILIFE_CHANNEL_ID";
            String name = "Edilife Channel";
            String description = "Edilife";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // In Android's vibration-pattern format this is a 0 ms wait, 1000 ms on, 500 ms off
            // and 1000 ms on.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            notifyMgr.createNotificationChannel(mChannel);
        }
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "EDILIFE_CHANNEL_ID");
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        ((HomeActivity)context).authResultLauncher.launch(intent);
    }

    public void bindViews() {
        pushButton = findViewById(R.id.ic_push);
        soundPushButton = findViewById(R.id.ic_sound_push);
        motionPushButton = findViewById(R.id.ic_motion_push);
        reconnectPushButton = findViewById(R.id.ic_reconnect_push);
        lowBatteryButton = findViewById(R.id.ic_low_battery);
        envirPushButton = findViewById(R.id.ic_envir_push);
        soundSelectLayout = findViewById(R.id.ic_sound_select);

        // All seven views share onClick, which switches on the view ID.
        pushButton.setOnClickListener(this);
        soundPushButton.setOnClickListener(this);
        motionPushButton.setOnClickListener(this);
        reconnectPushButton.setOnClickListener(this);
        lowBatteryButton.setOnClickListener(this);
        envirPushButton.setOnClickListener(this);
        soundSelectLayout.setOnClickListener(this);
    }

    public void loadState() {
        if (appState == null) {
            return;
        }
        // A new PushEventConfig is made on each load, so edits from an earlier visit are not
        // carried over.
        pushConfig = new PushEventConfig();
        loadConfig();

        pushEnabled = pushConfig.events.pushEnable != 0;
        soundPushEnabled = pushConfig.events.sdPnEnable != 0;
        // The model string sits in AppState.modelName. The 6220 and 6230 models report motion
        // through the PIR flag, and all others through mdPnEnable.
        if (AppState.modelName.contains("6220")|| AppState.modelName.contains("6230")){
            motionPushEnabled = pushConfig.events.pirPnEnable != 0;
        }else{
            motionPushEnabled = pushConfig.events.mdPnEnable != 0;
        }

        reconnectPushEnabled = pushConfig.events.reconnectPush != 0;
        lowBatteryEnabled = pushConfig.events.batteryLowPnEnable != 0;
        // Unlike the other flags, which count any non-zero value, this needs one of the two sensor
        // flags to equal exactly 1. For example, temperature 0 and moisture 1 gives true.
        envirPushEnabled = pushConfig.events.temperaturePnEnable == 1 ||
                            pushConfig.events.moisturePnEnable == 1;
        this.deviceModel = AppState.modelName;
    }

    public void sendConfig(){
        // Throws NullPointerException before sending if lifeManager is null.
        Objects.requireNonNull(lifeManager);
        // Sends the full pushConfig with the "set" command and value 8. onDataReceived waits for
        // status 8.
        sendCustomCommand("set", pushConfig, 8);
    }

    /**
     * The single-flag fields are written from the booleans. The motion and sensor pairs are copied
     * from pushConfig because one switch sets both flags of each pair. A pair whose switch was
     * never touched keeps the values loaded from deviceState.
     */
    public void saveState() {
        AppState.deviceState.events.pushEnable = (pushEnabled ? 1 : 0);
        AppState.deviceState.events.sdPnEnable = (soundPushEnabled ? 1 : 0);
        AppState.deviceState.events.mdPnEnable = pushConfig.events.mdPnEnable;
        AppState.deviceState.events.pirPnEnable = pushConfig.events.pirPnEnable;
        AppState.deviceState.events.reconnectPush = (reconnectPushEnabled ? 1 : 0);
        AppState.deviceState.events.batteryLowPnEnable = (lowBatteryEnabled ? 1 : 0);
        AppState.deviceState.events.moisturePnEnable = pushConfig.events.moisturePnEnable;
        AppState.deviceState.events.temperaturePnEnable = pushConfig.events.temperaturePnEnable;
    }


    @Override
    public void onDataReceived(int reqType, int status, byte[] chunk, int size) {
        // Other statuses are not handled here. saveState runs before going back, so the shared
        // state changes only after the camera has confirmed.
        if (status == 8){
            if (debugEnabled)Log.e(logTag, "SET PUSH NOTIFY SUCCESS");
            hidePageWaiting();
            saveState();
            setAction(getContext(), "action.back");
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.ic_push:
                // Each toggle case disables the button while it flips the boolean, the config
                // field and the switch image, and then enables it again.
                view.setEnabled(false);
                pushEnabled = !pushEnabled;
                pushConfig.events.pushEnable = pushEnabled?1:0;
                setSwitchState(pushEnabled,view);
                setViewVisible(pushEnabled,findViewById(R.id.ic_push_detail));
                view.setEnabled(true);
                break;

            case R.id.ic_sound_push:
                view.setEnabled(false);
                soundPushEnabled = !soundPushEnabled;
                pushConfig.events.sdPnEnable = soundPushEnabled ? 1:0;
                setSwitchState(soundPushEnabled,view);
                view.setEnabled(true);
                break;

            case R.id.ic_sound_select:
                // On API 26 and later this opens the system settings for the app's notification
                // channel. Older versions move to another in-app page by index 4.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openChannelSettings();
                } else {
                    MyFrameLayout.setNextPageAction(getContext(), 4);
                }
                break;

            case R.id.ic_motion_push:
                view.setEnabled(false);
                motionPushEnabled = !motionPushEnabled;
                // Both motion flags are set whatever the model, while loadState reads only the one
                // the model uses.
                pushConfig.events.mdPnEnable = motionPushEnabled?1:0;
                pushConfig.events.pirPnEnable = motionPushEnabled?1:0;
                setSwitchState(motionPushEnabled,view);
                view.setEnabled(true);
                break;

            case R.id.ic_reconnect_push:
                view.setEnabled(false);
                reconnectPushEnabled = !reconnectPushEnabled;
                pushConfig.events.reconnectPush = reconnectPushEnabled ? 1 : 0;
                setSwitchState(reconnectPushEnabled,view);
                view.setEnabled(true);
                break;

            case R.id.ic_low_battery:
                view.setEnabled(false);
                lowBatteryEnabled = !lowBatteryEnabled;
                pushConfig.events.batteryLowPnEnable = lowBatteryEnabled ? 1 : 0;
                setSwitchState(lowBatteryEnabled,view);
                view.setEnabled(true);
                break;

            case R.id.ic_envir_push:
                view.setEnabled(false);
                // One switch drives both sensor flags.
                envirPushEnabled = !envirPushEnabled;
                pushConfig.events.moisturePnEnable = envirPushEnabled ? 1 : 0;
                pushConfig.events.temperaturePnEnable = envirPushEnabled ? 1 : 0;
                setSwitchState(envirPushEnabled,view);
                view.setEnabled(true);
                break;
        }
    }
}
