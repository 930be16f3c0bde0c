/*
 * Edits the motion-sensor switch and its sensitivity level, where 0 is high, 1 is medium and
 * anything else is low. loadSettings seeds a fresh pirConfig request from the cached device state.
 * Switch clicks and choices in a three-option picker dialog change only that request and the
 * screen. Save sends it (id 43); on the reply, applySettings copies it into AppState.deviceState,
 * rebuilds the request from there and returns to the previous page.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;
import com.garmetra.sdk.LifeManager;

import app.settings.PirConfig;
import app.model.AppLog;
import app.model.AppState;

public class MotionDetection extends MyFrameLayout implements View.OnClickListener {

    private String TAG = "MotionDetection";
    private Boolean mDebugMode = false;
    /*Elements*/
    private MainFrame mainFrame;
    private LifeManager lifeSDK;
    private Context context;

    /*Switch of PIR*/
    private boolean pirEnable = false;
    /**
     * The on or off state shown on screen; it matches pirConfig.events.pirEnable after each click.
     */
    private ImageButton switchBtn;
    /*Sensitivity setting */
    private Button sensitivityBtn; //Sensitivity button
    /**
     * Level 0 means high, 1 medium and any other value low.
     */
    private int pirSensitivity; //Sensitivity configure

    /**
     * Inflated again each time the picker opens; the picker listeners look up their rows in the
     * latest copy.
     */
    private View menuLayout;

    /**
     * The pending request: it holds unsaved edits and is replaced by every loadSettings call.
     */
    private PirConfig pirConfig;

    public MotionDetection(MainFrame mainFrame, LifeManager lifeSDK) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        context = mainFrame.getContext();
        this.lifeSDK = lifeSDK;
        // Settings load before the views are bound, so the first paint shows cached values.
        loadSettings();
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.ic_motion_page, this, true);
        bindViews();
    }

    /**
     * Repaints both the level label and the switch.
     */
    private void updateSensitivityText() {
        String sensStr = null;
        if (pirSensitivity == 0)
            sensStr = getResources().getString(R.string.ic_setting_camera_sensitivity_high);
        else if (pirSensitivity == 1)
            sensStr = getResources().getString(R.string.ic_setting_camera_sensitivity_medium);
        else
            sensStr = getResources().getString(R.string.ic_setting_camera_sensitivity_low);

        sensitivityBtn.setText("" + sensStr);
        setSwitchState(pirEnable, switchBtn);
    }

    /**
     * Shows the check mark on the chosen row only. Choosing the current level just closes the
     * dialog. A new level updates the field, the request and the button label, and is not sent
     * until save.
     */
    private void onSensitivityPicked(Button high, Button middle, Button low, WheelPickerDialog dialog, View view) {
        high.setVisibility(View.GONE);
        middle.setVisibility(View.GONE);
        low.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.layout_high_sen:
                high.setVisibility(View.VISIBLE);
                if (pirSensitivity == 0) {
                    dialog.dismiss();
                    return;
                } else
                    pirSensitivity = 0;
                break;
            case R.id.layout_medium_sen:
                middle.setVisibility(View.VISIBLE);
                if (pirSensitivity == 1) {
                    dialog.dismiss();
                    return;
                } else
                    pirSensitivity = 1;
                break;
            case R.id.layout_low_sen:
                low.setVisibility(View.VISIBLE);
                if (pirSensitivity == 2) {
                    dialog.dismiss();
                    return;
                } else
                    pirSensitivity = 2;
                break;
        }
        pirConfig.events.pirSensitivity = pirSensitivity;

        String sensStr = null;
        if (pirSensitivity == 0)
            sensStr = getResources().getString(R.string.ic_setting_camera_sensitivity_high);
        else if (pirSensitivity == 1)
            sensStr = getResources().getString(R.string.ic_setting_camera_sensitivity_medium);
        else
            sensStr = getResources().getString(R.string.ic_setting_camera_sensitivity_low);
        ((Button) findViewById(R.id.ic_motion_sensitivity)).setText(sensStr);

        dialog.dismiss();
    }

    /**
     * Runs when the dialog is shown. It attaches one shared listener to the three rows of the
     * current menuLayout, so the rows work only after show.
     */
    private void bindPickerListeners(Button high, Button middle, Button low, WheelPickerDialog dialog, DialogInterface dialog2) {
        View.OnClickListener listener = (View view) -> {
            onSensitivityPicked(high, middle, low, dialog, view);
        };
        menuLayout.findViewById(R.id.layout_high_sen).setOnClickListener(listener);
        menuLayout.findViewById(R.id.layout_medium_sen).setOnClickListener(listener);
        menuLayout.findViewById(R.id.layout_low_sen).setOnClickListener(listener);
    }

    /**
     * Binding ends by painting the current values, so it can be repeated after a reload.
     */
    public void bindViews(){
        switchBtn = (ImageButton) findViewById(R.id.ic_MD_switch); //the switch button
        sensitivityBtn = (Button) findViewById(R.id.ic_motion_sensitivity); //The sensitivity button

        switchBtn.setOnClickListener(this);
        sensitivityBtn.setOnClickListener(this);

        updateSensitivityText();
    }

    /**
     * Without appState the previous request and fields are kept.
     */
    public void loadSettings() {
        if (appState == null) return;
        // A new request object discards edits that were never sent.
        pirConfig = new PirConfig();
        //Get parameters from Cache
        pirEnable = isValueOne(AppState.deviceState.events.pirEnable);
        pirSensitivity = AppState.deviceState.events.pirSensitivityLevel;

        pirConfig.events.pirEnable = AppState.deviceState.events.pirEnable;
        pirConfig.events.pirSensitivity = pirSensitivity;
    }

    /**
     * The device answers with id 43, handled in onDataReceived.
     */
    public void saveSettings() {
        sendCustomCommand("set", pirConfig, 43);
    }

    /**
     * Runs only after the device confirms, so the cache never holds unconfirmed values.
     */
    public void applySettings() {
        AppState.deviceState.events.pirEnable = pirConfig.events.pirEnable;
        AppState.deviceState.events.pirSensitivityLevel = pirConfig.events.pirSensitivity;
        // Rebuilds the request from the values just stored.
        loadSettings();
    }

    @Override
    public void onDataReceived(int tcpType, int tcpCmd, byte[] data, int size) {
        String dataRdpStr = new String(data, 0, size);
        // Only the set reply is handled; the body is read only for debug logging.
        if (tcpCmd == 43) {
            if (mDebugMode) Log.e(TAG, "SET PIR MOTION DETECTION SUCCESS,str =\n" + dataRdpStr);
            hidePageWaiting();
            applySettings(); //save setting and sync UI
            setAction(getContext(), "action.back");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Every tap builds a new dialog and layout with a check mark on the current level;
            // rows get their listeners once the dialog is showing.
            case R.id.ic_motion_sensitivity:
                WheelPickerDialog mPickerDialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
                menuLayout = LayoutInflater.from(getContext()).inflate(R.layout.ic_own_dialog_3option_picker,null);
                Button btn1_check = (Button) menuLayout.findViewById(R.id.btn1_check);
                Button btn2_check = (Button) menuLayout.findViewById(R.id.btn2_check);
                Button btn3_check = (Button) menuLayout.findViewById(R.id.btn3_check);

                btn1_check.setVisibility(View.GONE);
                btn2_check.setVisibility(View.GONE);
                btn3_check.setVisibility(View.GONE);

                if(pirSensitivity == 0) btn1_check.setVisibility(View.VISIBLE);
                else if(pirSensitivity == 1) btn2_check.setVisibility(View.VISIBLE);
                else btn3_check.setVisibility(View.VISIBLE);

                mPickerDialog.setContentView(menuLayout);
                mPickerDialog.setOnShowListener((DialogInterface dialog) -> {
                    bindPickerListeners(btn1_check, btn2_check, btn3_check, mPickerDialog, dialog);
                });
                mPickerDialog.show();
                break;
            // The switch changes only the pending request; the device is told on save.
            case R.id.ic_MD_switch:

                view.setEnabled(false);
                pirEnable = !pirEnable;
                setSwitchState(pirEnable, view);
                // boolToInt stores on as 1, matching the isValueOne check in loadSettings.
                pirConfig.events.pirEnable = boolToInt(pirEnable);
                view.setEnabled(true);
                break;
        }
    }

    @Override
    public void onPageLeave() {
        mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        // Index 0 marks the page to return to after leaving.
        AppLog.pageIndex = 0;
    }

    @Override
    public void loadData() {
        sendCustomCgi();
    }

    @Override
    public void setBtnStyle(int style) {
        styleButton(mainFrame.rightButton, R.drawable.m_done, 0, true);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.ic_setting_camera_human_motion);
    }

    /**
     * The waiting indicator stays until the id 43 reply hides it.
     */
    @Override
    public void onSave() {
        showWaitingByType(1);
        saveSettings(); //save
    }

    @Override
    public void updatePage() {
        AppLog.pageIndex = getPageIndex(getClass().getSimpleName());
    }

}
