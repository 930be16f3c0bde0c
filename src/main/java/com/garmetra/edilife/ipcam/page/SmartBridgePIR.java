/*
 * Edits the settings of one bridge sensor, picked from AppState.deviceState.smartbridge.device by
 * sensorIndex. loadSensor copies that entry into AppState.bridgeInfo. The switches and the rename
 * dialog then write into that copy at index 0, and onSave sends bridgeInfo with command 46. The 46
 * reply triggers a get with command 45. That reply is parsed into AppState.bridgeConfig, copied
 * into deviceState by saveSensorState, and then leads back. Edits stay in the copy until the
 * bridge answers, so deviceState changes only through that reply chain.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;
import com.garmetra.sdk.LifeManager;

import java.util.ArrayList;
import java.util.List;

import app.model.AppLog;
import app.model.AppState;
import app.model.DeviceInfo;

import bridge.BridgeConfig;

import app.device.model.JsonUtils;

/**
 * Settings page for one smart bridge sensor, chosen by sensorIndex. Edits go into the single entry
 * of AppState.bridgeInfo.smartbridge.device and are sent with command 46. The reply chain
 * refreshes AppState.deviceState and then returns to the previous page.
 */
public class SmartBridgePIR extends MyFrameLayout implements View.OnClickListener {
    /**
     * Content view of the latest rename dialog. It is replaced on each tap of the name button and
     * read by that dialog's show and confirm handlers.
     */
    private View nameDialogView;
    private Boolean emailEnabled;
    private String sensorName;
    private Boolean pushEnabled;
    private ImageButton sensorEnableButton;
    private ImageButton pushNotifyButton;
    private ImageButton emailNotifyButton;
    private Button sensorNameButton;
    private WheelPickerDialog nameDialog;
    private String TAG = "SmartBridgePIR";
    private Boolean sensorEnabled;
    /**
     * Position in deviceState's sensor list. loadSensor reads only this entry, while edits always
     * go to bridgeInfo's entry 0.
     */
    private int sensorIndex;
    /**
     * Set by loadSensor only when the entry at sensorIndex has type 2. onClick ignores every tap
     * while it is false, because bridgeInfo's entry 0 was then not filled from this sensor.
     */
    private boolean sensorLoaded;
    private Context context;
    private MainFrame mainFrame;
    private LifeManager lifeManager;
    /**
     * Gates the response logging in onDataReceived.
     */
    private boolean debug = false;

    public SmartBridgePIR(MainFrame mainFrame, LifeManager lifeManager, int sensorIndex) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        context = getContext();
        this.lifeManager = lifeManager;
        this.sensorIndex = sensorIndex;
        initLayout();
    }

    private void initLayout() {
        (LayoutInflater.from(context)).inflate(R.layout.ic_smart_bridge_setting_page, this, true);
        // loadSensor runs before bindViews, so the refreshViews call at the end of bindViews shows
        // the loaded name and switch states.
        loadSensor();
        bindViews();
    }

    private void refreshViews()
    {
        // Draws from the fields loadSensor set. A rename updates only bridgeInfo and the button
        // text, so sensorName still holds the stored name.
        sensorNameButton.setText(sensorName);
        setSwitchState(sensorEnabled,sensorEnableButton);
        setSwitchState(pushEnabled,pushNotifyButton);
        setSwitchState(emailEnabled,emailNotifyButton);
    }

    /**
     * Runs for any cancel of the rename dialog: the done and cancel buttons both call
     * dialog.cancel(), and a touch outside also cancels. In every case the name button is enabled
     * again.
     */
    private void onNameDialogCancel(DialogInterface dialog)
    {
        sensorNameButton.setEnabled(true);
    }

    private void onNameConfirm(DialogInterface dialog,View view)
    {
        String s = ((EditText)(nameDialogView.findViewById(R.id.ic_settings_new_name))).getText().toString();
        // An empty name keeps the dialog open and shows the error view. A name such as "Hall" is
        // written to bridgeInfo's entry 0 and to the button, and cancel then closes the dialog.
        if(s == null)
            nameDialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
        else if(s.length()<1)
            nameDialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
        else
        {
            // Only the outgoing copy gets the name. sensorName and deviceState keep the old one,
            // so the dialog's old-name label still shows it.
            AppState.bridgeInfo.smartbridge.device.get(0).name = s;
            sensorNameButton.setText(s);
            dialog.cancel();
        }
    }

    private static void onNameCancel(DialogInterface dialog,View view)
    {
        dialog.cancel();
    }

    /**
     * Runs on each show of a newly built dialog. The button listeners therefore capture that
     * dialog, and the fields read belong to the freshly inflated nameDialogView.
     */
    private void onNameDialogShow(DialogInterface dialog)
    {
        ((TextView)(nameDialogView.findViewById(R.id.ic_settings_old_name))).setText(sensorName);
        setMaxLenth(((EditText)(nameDialogView.findViewById(R.id.ic_settings_new_name))),64);
        ((Button)(nameDialogView.findViewById(R.id.ic_done))).setOnClickListener(v -> onNameConfirm(dialog,v));
        ((Button)(nameDialogView.findViewById(R.id.ic_cancel))).setOnClickListener(v -> onNameCancel(dialog,v));
    }

    /**
     * All four controls share this page's onClick. The lookups need the layout that initLayout
     * inflates first.
     */
    public void bindViews() {
        sensorEnableButton = (ImageButton) findViewById(R.id.sensor_enable);
        pushNotifyButton = (ImageButton) findViewById(R.id.push_notify_enable);
        emailNotifyButton = (ImageButton) findViewById(R.id.email_notify_enable);
        sensorNameButton = (Button) findViewById(R.id.sensor_name);
        sensorEnableButton.setOnClickListener(this);
        pushNotifyButton.setOnClickListener(this);
        emailNotifyButton.setOnClickListener(this);
        sensorNameButton.setOnClickListener(this);
        refreshViews();
    }

    /**
     * Fills the outgoing list from the stored sensor at sensorIndex, and only when its type is 2.
     * bridgeInfo then holds a copy, so the switches change the stored entry only once the bridge
     * has taken them and is read back; leaving with the back button keeps nothing.
     */
    public void loadSensor() {
        if(appState == null)
            return;
        // All flags and the name are reset here; the loaded values are set only for a type 2
        // sensor.
        sensorName = "";
        sensorEnabled = false;
        emailEnabled = false;
        pushEnabled = false;
        sensorLoaded = false;
        List<DeviceInfo> list = AppState.deviceState.smartbridge.device;
        if((list != null) && (list.size()>=1))
        {
            // type 2 is a PIR sensor
            if(AppState.deviceState.smartbridge.device.get(sensorIndex).type == 2)
            {
                // The list is emptied first so it holds exactly this one sensor, which onClick and
                // onNameConfirm address as index 0.
                AppState.bridgeInfo.smartbridge.device.clear();
                // Serialising to JSON and parsing back builds a separate DeviceInfo, so edits to
                // it leave deviceState's entry unchanged.
                AppState.bridgeInfo.smartbridge.device.add(JsonUtils.parseJson(JsonUtils.toJson(AppState.deviceState.smartbridge.device.get(sensorIndex)), DeviceInfo.class));
                sensorLoaded = true;
                sensorName = AppState.deviceState.smartbridge.device.get(sensorIndex).name;
                // Each switch starts from the stored int flag. onClick writes it back through
                // boolToInt when toggled.
                sensorEnabled = isValueOne(AppState.deviceState.smartbridge.device.get(sensorIndex).enable);
                emailEnabled = isValueOne(AppState.deviceState.smartbridge.device.get(sensorIndex).smtpEnable);
                pushEnabled = isValueOne(AppState.deviceState.smartbridge.device.get(sensorIndex).pnEnable);
            }
        }
    }

    /**
     * Copies the device list, so clearing bridgeConfig's list leaves the stored one intact.
     */
    public void saveSensorState() {
        // Called only after a 45 reply has parsed, so deviceState takes the bridge's current
        // enable, number and sensor list.
        AppState.deviceState.smartbridge.enable = AppState.bridgeConfig.smartbridge.enable;
        AppState.deviceState.smartbridge.number = AppState.bridgeConfig.smartbridge.number;
        AppState.deviceState.smartbridge.device = new ArrayList<>(AppState.bridgeConfig.smartbridge.device);
    }

    @Override
    public void onDataReceived(int code, int command, byte[] data, int length) {
        String response = new String(data, 0, length);
        // 45: smart bridge state received, 46: PIR settings stored
        if (command == 45) {
            if(debug)
            {
                Log.e(TAG,"GET SMART_BRIDGE SUCCESS,str =\n"+response);
            }
            // A reply that does not parse returns before hidePageWaiting. The waiting view then
            // stays and the page does not go back.
            AppState.bridgeConfig = JsonUtils.parseCommand(response, BridgeConfig.class);
            if (AppState.bridgeConfig == null) {
                return;
            }
            hidePageWaiting();
            saveSensorState();
            // The back action comes after saveSensorState, so deviceState already holds the
            // bridge's values when the page is left.
            setAction(getContext(), "action.back");
        }
        else if (command == 46) {
            if(debug)
            {
                Log.e(TAG,"SET SMART_BRIDGE_PIR SUCCESS,str =\n"+response);
            }
            // The get request is built from bridgeConfig with an emptied device list. A new
            // BridgeConfig is made first if none is held.
            if(AppState.bridgeConfig == null)
                AppState.bridgeConfig = new BridgeConfig();
            AppState.bridgeConfig.smartbridge.device.clear();
            // Reply 46 never leaves the page itself; it always chains into the 45 get, which
            // finishes the save.
            sendCustomCommand("get", AppState.bridgeConfig,45);
        }
    }

    @Override
    public void onClick(View view) {
        if(!sensorLoaded)
            return;
        // Each switch case disables its button while the flag flips, writes boolToInt of the new
        // state into bridgeInfo's entry 0, and redraws the switch. For example, pushEnabled true
        // becomes false and pnEnable gets boolToInt(false).
        switch(view.getId())
        {
            case R.id.sensor_enable:
                view.setEnabled(false);
                sensorEnabled = !sensorEnabled;
                AppState.bridgeInfo.smartbridge.device.get(0).enable = boolToInt(sensorEnabled);
                setSwitchState(sensorEnabled,sensorEnableButton);
                view.setEnabled(true);
                break;
            case R.id.push_notify_enable:
                view.setEnabled(false);
                pushEnabled = !pushEnabled;
                AppState.bridgeInfo.smartbridge.device.get(0).pnEnable = boolToInt(pushEnabled);
                setSwitchState(pushEnabled,pushNotifyButton);
                view.setEnabled(true);
                break;
            case R.id.email_notify_enable:
                view.setEnabled(false);
                emailEnabled = !emailEnabled;
                AppState.bridgeInfo.smartbridge.device.get(0).smtpEnable = boolToInt(emailEnabled);
                setSwitchState(emailEnabled,emailNotifyButton);
                view.setEnabled(true);
                break;
            case R.id.sensor_name:
                view.setEnabled(false);
                // A new dialog and content view are built on every tap. The listeners set below
                // fill the dialog when it shows and re-enable the button when it is cancelled.
                nameDialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
                nameDialogView = (LayoutInflater.from(context)).inflate(R.layout.ic_own_dialog_sensor_change_name, null);
                nameDialog.setCancelable(true);
                nameDialog.setCanceledOnTouchOutside(true);
                nameDialog.setContentView(nameDialogView);
                nameDialog.setOnCancelListener(dialog -> onNameDialogCancel(dialog));
                nameDialog.setOnShowListener(dialog -> onNameDialogShow(dialog));
                nameDialog.show();
                view.setEnabled(true);
                break;
        }
    }

    @Override
    public void onPageLeave() {
        // Disables the left button, then asks for the back action. Nothing in bridgeInfo is sent
        // on this path.
        this.mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppLog.currentPage = 17;
    }

    @Override
    public void loadData() {
        // Sends the same command 46 as onSave but without the waiting view. Its reply goes through
        // the same 46-to-45 chain and ends on the back action.
        sendCustomCommand("set", AppState.bridgeInfo,46);
    }

    @Override
    public void setBtnStyle(int withReset) {
        styleButton(mainFrame.rightButton, R.drawable.m_done, 0,true);
    }

    @Override
    public void setTitle() {
    }

    @Override
    public void onSave() {
        // While the waiting view is visible, a save is still waiting for its 45 reply, so a second
        // tap sends nothing.
        if(mainFrame.waitingPage.getVisibility() == VISIBLE)
            return;
        mainFrame.rightButton.setEnabled(false);
        showWaitingByType(1);
        sendCustomCommand("set", AppState.bridgeInfo,46);
        mainFrame.rightButton.setEnabled(true);
    }

    @Override
    public void updatePage() {
        // Rebuilds bridgeInfo from deviceState, which drops any unsaved toggle or rename, then
        // redraws.
        loadSensor();
        refreshViews();
        AppLog.currentPage = getPageIndex(getClass().getSimpleName());
    }
}
