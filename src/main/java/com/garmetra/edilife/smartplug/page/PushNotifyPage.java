/*
 * Settings page for a smart plug's push notifications. loadSettings copies the job chain's push
 * settings and the device model into boolean and int fields. initViews inflates the layout, hides
 * the rows the model does not support and paints the switches, and onClick flips those fields
 * locally. Nothing reaches the device until the right button calls saveSettings, which builds a
 * PlugSettings command for SP-1101W or a PushSettings command for other models and hands it to the
 * UI controller. The sound row opens the system notification-channel settings on Android O and
 * later.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import app.cgi.DialogFactory;
import app.cgi.ViewHelper;
import app.data.PushSettings;
import app.mainframe.MainFragment;
import settings.PlugSettings;
import app.state.DeviceState;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.HomeActivity;

public class PushNotifyPage extends BasePage implements View.OnClickListener, BasePage.PageCallbacks {
    private MainFragment host;
    /**
     * The activity itself, used to inflate the layout, unlike the application context handed to
     * the superclass.
     */
    private Context context;
    private RelativeLayout soundLayout;
    private ImageButton pushSwitch, powerSwitch, usageDaySwitch, usageWeekSwitch, usageMonthSwitch, reconnSwitch, overtimePushSwitch;
    private EditText overtimeEdit;
    /**
     * Working copies of the toggles: onClick edits them, saveSettings reads them, and loadSettings
     * overwrites them from the job chain.
     */
    private boolean pushEnabled, powerEnabled, usageDayEnabled, usageWeekEnabled, usageMonthEnabled, reconnEnabled, overtimePushEnabled;
    /**
     * maxValue caps what the overtime box accepts, so typing 150 is reset to 120.
     */
    private int overtimeValue, maxValue = 120;
    /**
     * Set by loadSettings; it decides which rows initViews hides and which command saveSettings
     * builds.
     */
    private String model = "";

    /**
     * init runs inside the constructor, so the host's job chain must already return push settings,
     * because loadSettings dereferences them during construction.
     */
    public PushNotifyPage(MainFragment host) {
        super(host.getActivity().getApplicationContext());
        this.host = host;
        this.context = host.getActivity();
        init();
    }

    /**
     * Notification channels exist only from API 26, and onClick checks the version before calling
     * this.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openChannelSettings() {
        NotificationManager mNotificationManager = (NotificationManager) host.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel("EDILIFE_CHANNEL_ID");
        // Creates the channel only when it is missing, so the settings screen opened below has a
        // channel to show.
        if(notificationChannel == null) {
            NotificationChannel mChannel = new NotificationChannel("EDILIFE_CHANNEL_ID", "Edilife Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Edilife");
            mChannel.enableLights(true);
            // The pattern alternates off and on times in milliseconds: wait 0, vibrate 1000, pause
            // 500, vibrate 1000.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Opens the system screen for this single channel of this package. The launch goes through
        // HomeActivity's activityResultLauncher, so the host's activity must be a HomeActivity.
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "EDILIFE_CHANNEL_ID");
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, host.getActivity().getPackageName());
        ((HomeActivity) host.getActivity()).activityResultLauncher.launch(intent);
    }

    /**
     * Paints every switch from the fields and fills the overtime box, then attaches a watcher that
     * checks each edit and copies it into overtimeValue.
     */
    private void updateViews() {
        // The master push switch shows or hides the whole table of per-event rows.
        if(pushEnabled) {
            findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.VISIBLE);
            pushSwitch.setImageResource(R.drawable.m_on);
        } else {
            findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.GONE);
            pushSwitch.setImageResource(R.drawable.m_off);
        }
        ViewHelper.setPowerButtonImage(powerEnabled, powerSwitch);
        ViewHelper.setPowerButtonImage(usageDayEnabled, usageDaySwitch);
        ViewHelper.setPowerButtonImage(usageWeekEnabled, usageWeekSwitch);
        ViewHelper.setPowerButtonImage(usageMonthEnabled, usageMonthSwitch);
        ViewHelper.setPowerButtonImage(reconnEnabled, reconnSwitch);
        ViewHelper.setPowerButtonImage(overtimePushEnabled, overtimePushSwitch);
        // A stored 0 leaves the box untouched instead of writing 0 into it.
        if(overtimeValue > 0) {
            overtimeEdit.setText(""+overtimeValue);
        }
        overtimeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Text that does not parse as an int leaves over at 0, so overtimeValue becomes 0
                // and saveSettings will refuse it while overtime push is on.
                int over = 0;

                try {
                    over = Integer.parseInt(overtimeEdit.getText().toString());
                } catch (NullPointerException ex){
                } catch (NumberFormatException ex) {
                }

                // Above the cap, the text is replaced with maxValue. That setText re-enters this
                // watcher synchronously, which parses 120 and stores it, so overtimeValue ends at
                // 120 before the dialog appears.
                if(over > maxValue) {
                    overtimeEdit.setText(""+maxValue);
                    DialogFactory.showStringDialog(null, R.string.dialog_setup_failed_title, getResources().getString(R.string.sp_value_over_max)+" : "+maxValue, host.getFragmentManager());
                    return;
                }

                overtimeValue = over;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    private void init() {
        // loadSettings must run first, because initViews reads model to hide rows and updateViews
        // paints from the fields it sets.
        loadSettings();
        initViews();
    }

    @Override
    public void setTitle() {
        ViewHelper.fadeOutAndSetResource(host.titleText, R.string.sp_title_push);
    }

    @Override
    public void setBtnStyle(int flag) {
        ViewHelper.updateButtonState(host.rightButton, R.drawable.sp_save,0,flag);
        ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), View.GONE ,flag);
    }

    @Override
    public void getData() {
        // This only asks the controller for fresh push info. refreshView, which reads the job
        // chain's push settings, is what repaints the page.
        host.getUiController().requestPushNotifyInfo();
    }

    @Override
    public void refreshView() {

        // Overwrites every toggle with the job chain's values, so any switch changes on screen
        // that were not saved are lost.
        loadSettings();

        if(pushEnabled) {
            findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.VISIBLE);
            pushSwitch.setImageResource(R.drawable.m_on);
        } else {
            findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.GONE);
            pushSwitch.setImageResource(R.drawable.m_off);
        }

        updateViews();
    }

    @Override
    public void onEditButtonClick() {
    }

    @Override
    public void onLeftButtonClick() {
        // Leaves without saving; the changed toggles lived only in this page's fields.
        ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    @Override
    public void onRightButtonClick() {
        saveSettings();
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.sp_pushnotify_sound :
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openChannelSettings();
                } else {
                    // Before Android O there are no channels, so it navigates through
                    // ViewHelper.sendNextTarget instead.
                    ViewHelper.sendNextTarget(getContext(), 11);
                }
                break;
            case R.id.sp_pushnotify_push_switch :
                // Switches only edit the local fields and their images; the device sees the change
                // only after saveSettings.
                pushEnabled = !pushEnabled;
                if(pushEnabled) {
                    findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.VISIBLE);
                    pushSwitch.setImageResource(R.drawable.m_on);
                } else {
                    findViewById(R.id.sp_pushnotify_push_table).setVisibility(View.GONE);
                    pushSwitch.setImageResource(R.drawable.m_off);
                }
                break;
            case R.id.sp_pushnotify_power_switch :

                powerEnabled = !powerEnabled;
                ViewHelper.setPowerButtonImage(powerEnabled, powerSwitch);

                break;
            case R.id.sp_pushnotify_usage_day_switch :

                usageDayEnabled = !usageDayEnabled;
                ViewHelper.setPowerButtonImage(usageDayEnabled, usageDaySwitch);

                break;
            case R.id.sp_pushnotify_usage_week_switch :

                usageWeekEnabled = !usageWeekEnabled;
                ViewHelper.setPowerButtonImage(usageWeekEnabled, usageWeekSwitch);

                break;
            case R.id.sp_pushnotify_usage_month_switch :

                usageMonthEnabled = !usageMonthEnabled;
                ViewHelper.setPowerButtonImage(usageMonthEnabled, usageMonthSwitch);

                break;
            case R.id.sp_pushnotify_reconn_switch :

                reconnEnabled = !reconnEnabled;
                ViewHelper.setPowerButtonImage(reconnEnabled, reconnSwitch);

                break;
            case R.id.sp_pushnotify_overtime_push_switch :

                overtimePushEnabled = !overtimePushEnabled;
                ViewHelper.setPowerButtonImage(overtimePushEnabled, overtimePushSwitch);

                break;
        }
    }

    public void saveSettings() {

        String data; PlugSettings sps;

        // SP-1101W takes a PlugSettings command with just the master, power and reconnect flags,
        // matching the usage and work rows that initViews hides for it.
        if(model.equalsIgnoreCase("SP-1101W")) {

            sps = new PlugSettings();
            sps.events.pushEnabled = ViewHelper.booleanToInt(pushEnabled);
            sps.events.powerEnabled = ViewHelper.booleanToInt(powerEnabled);
            sps.events.reconnEnabled = ViewHelper.booleanToInt(reconnEnabled);

            // Both branches serialise through buildSetCommand and submit the same job id, 7, to
            // runJob.
            data = host.getUiController().buildSetCommand(sps);
            host.getUiController().runJob(7,data,0);

        } else {

            // Overtime push with a duration of 0, for example after the box was cleared, is
            // rejected with a dialog and nothing is sent.
            if(overtimePushEnabled && overtimeValue == 0) {
                DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.failed_setup_continuous_working, host.getFragmentManager());
                return;
            }

            PushSettings psg = new PushSettings();

            psg.events.pushEnable = ViewHelper.booleanToInt(pushEnabled);
            psg.events.switchPush = ViewHelper.booleanToInt(powerEnabled);
            psg.events.dayPush = ViewHelper.booleanToInt(usageDayEnabled);
            psg.events.weekPush = ViewHelper.booleanToInt(usageWeekEnabled);
            psg.events.monthPush = ViewHelper.booleanToInt(usageMonthEnabled);
            psg.events.reconnectPush = ViewHelper.booleanToInt(reconnEnabled);
            psg.events.overtimePush = ViewHelper.booleanToInt(overtimePushEnabled);
            psg.events.overtime = overtimeValue;

            data = host.getUiController().buildSetCommand(psg);
            host.getUiController().runJob(7,data,0);
        }
    }

    public void initViews() {
        // Attaches the layout to this page as its root, so every findViewById below searches it.
        LayoutInflater.from(context).inflate(R.layout.sp_pushnotify_page, this, true);
        pushSwitch = findViewById(R.id.sp_pushnotify_push_switch);
        powerSwitch = findViewById(R.id.sp_pushnotify_power_switch);
        usageDaySwitch = findViewById(R.id.sp_pushnotify_usage_day_switch);
        usageWeekSwitch = findViewById(R.id.sp_pushnotify_usage_week_switch);
        usageMonthSwitch = findViewById(R.id.sp_pushnotify_usage_month_switch);
        reconnSwitch = findViewById(R.id.sp_pushnotify_reconn_switch);
        overtimePushSwitch = findViewById(R.id.sp_pushnotify_overtime_push_switch);
        soundLayout = findViewById(R.id.sp_pushnotify_sound);

        pushSwitch.setOnClickListener(this);
        powerSwitch.setOnClickListener(this);
        usageDaySwitch.setOnClickListener(this);
        usageWeekSwitch.setOnClickListener(this);
        usageMonthSwitch.setOnClickListener(this);
        reconnSwitch.setOnClickListener(this);
        overtimePushSwitch.setOnClickListener(this);
        soundLayout.setOnClickListener(this);

        overtimeEdit = findViewById(R.id.sp_pushnotify_overtime_edt);

        // SP-1101W hides the day, week and month usage rows and the work row, SP-2110W hides only
        // the usage rows, and other models show all of them.
        if(model.equalsIgnoreCase("SP-1101W") ) {
            findViewById(R.id.sp_pushnotify_usage_day_layout).setVisibility(View.GONE);
            findViewById(R.id.sp_pushnotify_usage_week_layout).setVisibility(View.GONE);
            findViewById(R.id.sp_pushnotify_usage_month_layout).setVisibility(View.GONE);
            findViewById(R.id.sp_pushnotify_work_layout).setVisibility(View.GONE);
        } else if( model.equalsIgnoreCase("SP-2110W")){
            findViewById(R.id.sp_pushnotify_usage_day_layout).setVisibility(View.GONE);
            findViewById(R.id.sp_pushnotify_usage_week_layout).setVisibility(View.GONE);
            findViewById(R.id.sp_pushnotify_usage_month_layout).setVisibility(View.GONE);
        }

        updateViews();
    }

    /**
     * model comes from deviceModel. The toggles come from the job chain's push settings, where
     * any value ViewHelper.isOnValue accepts counts as on.
     */
    public void loadSettings() {
        model = DeviceState.getInstance().deviceModel;
        pushEnabled = ViewHelper.isOnValue(host.getJobChain().getPushSettings().events.pushEnable);
        powerEnabled = ViewHelper.isOnValue(host.getJobChain().getPushSettings().events.switchPush);
        usageDayEnabled = ViewHelper.isOnValue(host.getJobChain().getPushSettings().events.dayBudgetPush);
        usageWeekEnabled = ViewHelper.isOnValue(host.getJobChain().getPushSettings().events.weekBudgetPush);
        usageMonthEnabled = ViewHelper.isOnValue(host.getJobChain().getPushSettings().events.monthBudgetPush);
        reconnEnabled = ViewHelper.isOnValue(host.getJobChain().getPushSettings().events.reconnectPush);
        overtimePushEnabled = ViewHelper.isOnValue(host.getJobChain().getPushSettings().events.overtimePush);
        // overtime is copied as stored, without the maxValue cap that the watcher applies to typed
        // text.
        overtimeValue = host.getJobChain().getPushSettings().events.overtime;
    }
}
