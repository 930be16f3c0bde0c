/*
 * Shows and edits one door sensor of the smart bridge, picked by its position in
 * AppState.deviceState's device list. loadDevice copies that entry, when its type is 5, into
 * AppState.bridgeInfo as its only device. The switches and the name dialog write into that copy
 * and mirror the change in local fields and button images. onSave or loadData sends the copy as a
 * "set" under id 47. Its reply starts a "get" under id 45, whose parsed BridgeConfig replaces
 * deviceState's device list before the page posts action.back.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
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

import app.model.AppLog;
import app.model.AppState;
import app.model.DeviceInfo;

import bridge.BridgeConfig;

import app.device.model.JsonUtils;

import java.util.ArrayList;

public class SmartBridgeDoor extends MyFrameLayout implements View.OnClickListener {
    private Context pageContext;
    private String logTag = "SmartBridgeDoor";
    private MainFrame frame;
    private WheelPickerDialog nameDialog;
    private LifeManager lifeManager;
    private View dialogView;
    private ImageButton sensorEnableButton,pushNotifyButton,emailNotifyButton;
    private Button sensorNameButton;
    private boolean debugEnabled = false;
    private Boolean sensorEnabled, emailEnabled, pushEnabled;
    private String sensorName;
    /**
     * Position of the sensor in AppState.deviceState.smartbridge.device. Each loadDevice reads
     * that same position, while edits always go to index 0 of AppState.bridgeInfo.
     */
    private int deviceIndex;
    /**
     * True only after loadDevice has found a type 5 entry and placed its copy in bridgeInfo.
     * onClick ignores every click while it is false, because each case writes to bridgeInfo index
     * 0.
     */
    private boolean deviceLoaded;

    public SmartBridgeDoor(MainFrame frame, LifeManager lifeManager, int i) {
        super(frame.getContext());
        this.frame = frame;
        this.pageContext = frame.getContext();
        this.lifeManager = lifeManager;
        this.deviceIndex = i;
        inflateLayout();
    }

    private void inflateLayout() {
        // loadDevice runs before bindViews because bindViews ends in refreshViews, which reads the
        // name and flags that loadDevice sets.
        inflate(pageContext, R.layout.ic_smart_bridge_setting_page, this);
        loadDevice();
        bindViews();
    }

    private void refreshViews() {
        sensorNameButton.setText(sensorName);
        setSwitchState(this.sensorEnabled, sensorEnableButton);
        setSwitchState(this.pushEnabled, pushNotifyButton);
        setSwitchState(this.emailEnabled, emailNotifyButton);
    }

    public void bindViews() {
        sensorEnableButton = (ImageButton)findViewById(R.id.sensor_enable);
        pushNotifyButton = (ImageButton)findViewById(R.id.push_notify_enable);
        emailNotifyButton = (ImageButton)findViewById(R.id.email_notify_enable);
        sensorNameButton = (Button)findViewById(R.id.sensor_name);

        sensorEnableButton.setOnClickListener(this);
        pushNotifyButton.setOnClickListener(this);
        emailNotifyButton.setOnClickListener(this);
        sensorNameButton.setOnClickListener(this);

        refreshViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (!deviceLoaded) {
            return;
        }
        switch (id) {
            case R.id.sensor_enable:
                v.setEnabled(false);
                sensorEnabled = !sensorEnabled;
                // The change lives only in the bridgeInfo copy and the local flag until onSave or
                // loadData sends it; the stored sensor in deviceState stays as it was.
                AppState.bridgeInfo.smartbridge.device.get(0).enable = boolToInt(sensorEnabled);
                setSwitchState(sensorEnabled, sensorEnableButton);
                v.setEnabled(true);
                break;
            case R.id.email_notify_enable:
                v.setEnabled(false);
                emailEnabled = !emailEnabled;
                AppState.bridgeInfo.smartbridge.device.get(0).smtpEnable = boolToInt(emailEnabled);
                setSwitchState(emailEnabled, emailNotifyButton);
                v.setEnabled(true);
                break;
            case R.id.push_notify_enable:
                v.setEnabled(false);
                pushEnabled = !pushEnabled;
                AppState.bridgeInfo.smartbridge.device.get(0).pnEnable = boolToInt(pushEnabled);
                setSwitchState(pushEnabled, pushNotifyButton);
                v.setEnabled(true);
                break;
            case R.id.sensor_name:
                v.setEnabled(false);
                // Each name click builds a new dialog and content view, so the views looked up
                // below always belong to the dialog now shown.
                nameDialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
                dialogView = LayoutInflater.from(pageContext).inflate(R.layout.ic_own_dialog_sensor_change_name, null);
                nameDialog.setCancelable(true);
                nameDialog.setCanceledOnTouchOutside(true);
                nameDialog.setContentView(dialogView);
                // Done and Cancel both end in cancel(), so this listener runs on every way out,
                // including a touch outside, and re-enables the name button each time.
                nameDialog.setOnCancelListener((dialogInterface) -> {
                    sensorNameButton.setEnabled(true);
                });
                nameDialog.setOnShowListener((dialogInterface) -> {
                    TextView oldNameText = (TextView) (dialogView.findViewById(R.id.ic_settings_old_name));
                    oldNameText.setText(sensorName);
                    EditText newNameEdit = (EditText) (dialogView.findViewById(R.id.ic_settings_new_name));
                    setMaxLenth(newNameEdit,64);
                    Button done = (Button) (dialogView.findViewById(R.id.ic_done));
                    done.setOnClickListener((v1) -> {
                        EditText newNameText = (EditText) (dialogView.findViewById(R.id.ic_settings_new_name));
                        String newNameStr = newNameText.getText().toString();
                        if (newNameStr == null) {
                            dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
                            return;
                        }
                        int newNameLen = newNameStr.length();
                        // An empty name shows the error view and keeps the dialog open; any other
                        // text becomes the name in the bridgeInfo copy and on the button.
                        if (newNameLen < 1) {
                            dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
                            return;
                        }
                        AppState.bridgeInfo.smartbridge.device.get(0).name = newNameStr;
                        sensorNameButton.setText(newNameStr);
                        dialogInterface.cancel();
                    });
                    Button cancel=(Button)(dialogView.findViewById(R.id.ic_cancel));
                    cancel.setOnClickListener((v2)->{
                        dialogInterface.cancel();
                    });
                });
                nameDialog.show();
                // Dialog.show() returns without waiting for the user, so the name button is
                // enabled again right away rather than when the dialog closes.
                v.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageLeave() {
        frame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppLog.currentPage = 17;
    }

    @Override
    public void updatePage() {
        // Rebuilds the bridgeInfo copy from deviceState before redrawing, so while the entry is
        // still type 5, unsaved edits are dropped and the values from the last get are shown.
        loadDevice();
        refreshViews();
        AppLog.currentPage = getPageIndex(SmartBridgeDoor.this.getClass().getSimpleName());
    }

    public void loadDevice() {
        if (appState == null) {
            return;
        }
        // Defaults are set first. When the entry is not type 5, the page shows an empty name and
        // all switches off, deviceLoaded stays false to block clicks, and bridgeInfo is left as it
        // was.
        sensorName = "";
        sensorEnabled = false;
        emailEnabled = false;
        pushEnabled = false;
        deviceLoaded = false;
        // type 5 is a door sensor
        if(AppState.deviceState.smartbridge.device != null && AppState.deviceState.smartbridge.device.size() >= 1 && AppState.deviceState.smartbridge.device.get(deviceIndex).type == 5){
            // The list is cleared first so the sensor ends up alone at index 0. It is a copy, so
            // edits reach the sensor store only once the bridge has taken them and is read back.
            AppState.bridgeInfo.smartbridge.device.clear();
            DeviceInfo device=JsonUtils.parseJson(JsonUtils.toJson(AppState.deviceState.smartbridge.device.get(deviceIndex)), DeviceInfo.class);
            AppState.bridgeInfo.smartbridge.device.add(device);
            deviceLoaded = true;
            sensorName = AppState.deviceState.smartbridge.device.get(deviceIndex).name;
            sensorEnabled = isValueOne(AppState.deviceState.smartbridge.device.get(deviceIndex).enable);
            emailEnabled = isValueOne(AppState.deviceState.smartbridge.device.get(deviceIndex).smtpEnable);
            pushEnabled = isValueOne(AppState.deviceState.smartbridge.device.get(deviceIndex).pnEnable);
        }
    }

    /**
     * Copies the fetched config into deviceState. A new ArrayList is used because the id 47 reply
     * clears bridgeConfig's list before each get, which would otherwise empty deviceState's list
     * too; the device objects themselves are still shared.
     */
    public void syncSensorData() {
        AppState.deviceState.smartbridge.enable = AppState.bridgeConfig.smartbridge.enable;
        AppState.deviceState.smartbridge.number = AppState.bridgeConfig.smartbridge.number;
        AppState.deviceState.smartbridge.device = new ArrayList<>(AppState.bridgeConfig.smartbridge.device);
    }

    @Override
    public void onDataReceived(int id, int cmd, byte[] data,int length){
        String str=new String(data,0,length);

        // Reply to the get sent after a save. Only a successful parse hides the waiting view,
        // refreshes deviceState and goes back; a null parse leaves the waiting view up.
        if(cmd==45){
            if(debugEnabled == true){
                Log.e(logTag,"GET SMART_BRIDGE SUCCESS,str =\n"+str);
            }

            AppState.bridgeConfig = JsonUtils.parseCommand(str, BridgeConfig.class);
            if(AppState.bridgeConfig == null){
                return;
            }
            hidePageWaiting();
            syncSensorData();
            setAction(getContext(), "action.back");
        }
        else if(cmd==47){
            if(debugEnabled == true){
                Log.e(logTag,"SET SMART_BRIDGE_Door SUCCESS,str =\n"+str);
            }
            // After a set, a get under id 45 follows, so deviceState is refreshed from what the
            // bridge now reports. The config is created if absent because its list is cleared and
            // the object is sent as the get's payload.
            if(AppState.bridgeConfig == null){
                AppState.bridgeConfig = new BridgeConfig();
            }
            AppState.bridgeConfig.smartbridge.device.clear();
            sendCustomCommand("get", AppState.bridgeConfig, 45);
        }

    }

    @Override
    public void loadData() {
        sendCustomCommand("set", AppState.bridgeInfo, 47);
    }

    @Override
    public void setBtnStyle(int type) {
        styleButton(frame.rightButton, R.drawable.m_done, 0, true);
    }

    @Override
    public void setTitle() {

    }

    @Override
    public void onSave() {
        // The waiting view shown here is hidden only by a successful id 45 reply.
        showWaitingByType(1);
        sendCustomCommand("set", AppState.bridgeInfo, 47);
    }
}
