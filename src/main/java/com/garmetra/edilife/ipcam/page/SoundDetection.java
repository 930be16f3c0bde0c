/*
 * Settings page for a camera's sound detection: it copies the current switch, level and
 * sensitivity out of AppState, lets the user change them through a toggle and two picker dialogs,
 * and sends them to the device on save. The model name picks the payload: for "IC-3210W" an
 * SdConfig carrying enable and sensitivity, otherwise an SdCardSettings carrying enable and level,
 * and refreshUi shows only the matching row. Each edit updates both the local fields that drive
 * the labels and the active payload. onSave shows a waiting indicator and sends the payload as
 * command 1. When onDataReceived sees cmd 1 it hides the wait, copies the payload back into
 * AppState and navigates back, so AppState changes only after the device answers.
 */
package com.garmetra.edilife.ipcam.page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.widget.MyWheelView;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;
import com.garmetra.sdk.LifeManager;

import app.model.AppLog;
import app.model.AppState;

import app.model2.SdCardSettings;

import app.settings.SdConfig;

public class SoundDetection extends MyFrameLayout implements View.OnClickListener {

    private String TAG = "SoundDetection";
    /**
     * Gates the only log call, in onDataReceived; false keeps it silent.
     */
    private Boolean logEnabled = false;

    private Context context;
    private MainFrame mainFrame;
    /**
     * Switch state shown by switchButton; each tap flips it and mirrors it as 1 or 0 into the
     * active payload.
     */
    private boolean enabled = false;

    private LifeManager lifeManager;
    private SdCardSettings soundSettings;
    private SdConfig soundConfig;

    /**
     * Picker index from 0 to 24, which is the device value divided by 300; for example, a stored
     * 1500 loads as 5.
     */
    private int level;
    /**
     * 0 is high and 1 is medium; any other value is labelled and checked as low.
     */
    private int sensitivity;

    private RelativeLayout levelLayout;
    private RelativeLayout sensitivityLayout;

    /**
     * Root view of whichever dialog was opened last; each open re-inflates it, and the done,
     * cancel and option handlers look up their views in it.
     */
    private View dialogView;

    private ImageButton switchButton;
    private Button levelButton;
    private Button sensitivityButton;

    public SoundDetection(MainFrame mainframe, LifeManager lifeManager) {
        super(mainframe.getContext());

        this.mainFrame = mainframe;
        this.context = mainframe.getContext();
        this.lifeManager = lifeManager;

        // Settings are loaded before the views are inflated because bindViews ends in refreshUi,
        // which reads enabled, level and sensitivity.
        loadSettings();

        initView();
    }

    private void initView() {

        LayoutInflater.from(context).inflate(R.layout.ic_sound_page, this, true);

        bindViews();
    }

    private void setupHourPicker(int selectHour, View view) {
        if (view == null) {
            return;
        }

        // Reuses the time-picker layout as a single wheel: the minute wheel is hidden and the hour
        // wheel lists 00 to 24, so the item index equals the level.
        MyWheelView hourPick = (MyWheelView) view.findViewById(R.id.ic_hour_pick);
        MyWheelView minutePick = (MyWheelView) view.findViewById(R.id.ic_min_pick);
        minutePick.setVisibility(View.GONE);

        hourPick.setUnit("");
        hourPick.setAdapterList(new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08",
                "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"});
        // A negative level starts the wheel at 0; any other index is passed through unchanged.
        hourPick.setCurrentItem(selectHour < 0 ? 0 : selectHour);


    }

    private void refreshUi() {
        setSwitchState(enabled,switchButton);

        // The sensitivity row is hidden by default and shown only for the one model, which also
        // hides the level row, so exactly one of the two rows is visible.
        sensitivityLayout.setVisibility(View.GONE);

        String sensitivityLevelString;
        if (AppState.modelName.equalsIgnoreCase("IC-3210W")){
            if (sensitivity == 0){
                sensitivityLevelString = getResources().getString(R.string.ic_setting_camera_sensitivity_high);
            }else if (sensitivity == 1){
                sensitivityLevelString = getResources().getString(R.string.ic_setting_camera_sensitivity_medium);
            }else{
                sensitivityLevelString = getResources().getString(R.string.ic_setting_camera_sensitivity_low);
            }

            sensitivityButton.setText(sensitivityLevelString);

            levelLayout.setVisibility(View.GONE);
            sensitivityLayout.setVisibility(View.VISIBLE);
        } else{
            levelButton.setText(String.valueOf(level));
        }
    }

    private void onTimeDoneClick(DialogInterface dialog, View v) {


        MyWheelView hourPick = (MyWheelView) dialogView.findViewById(R.id.ic_hour_pick);

        int current_Hour = hourPick.getCurrentItem();

        level = current_Hour;

        // The device expects the level scaled by 300, so picking 5 sends 1500 while the label
        // shows 5. soundSettings exists only for models other than IC-3210W, and those are the
        // only models whose level row is visible.
        soundSettings.events.level =  current_Hour * 300;

        ((Button) findViewById(R.id.ic_sound_level)).setText(String.valueOf(level));

        dialog.cancel();

    }

    private static void onTimeCancelClick(DialogInterface dialog, View v) {
        dialog.cancel();
    }

    private void bindTimeDialogButtons(final DialogInterface dialog) {
        // Bound from the show listener, after the dialog content is set; both handlers receive the
        // same DialogInterface so they can close that dialog.
        dialogView.findViewById(R.id.ic_done).setOnClickListener(v -> onTimeDoneClick(dialog, v));
        dialogView.findViewById(R.id.ic_cancel).setOnClickListener(v -> onTimeCancelClick(dialog, v));
    }

    private void onSensitivityOptionClick(Button b1, Button b2, Button b3, WheelPickerDialog dialog, View v) {
        // All three check marks are cleared, and only the tapped row's mark is shown again.
        b1.setVisibility(View.GONE);
        b2.setVisibility(View.GONE);
        b3.setVisibility(View.GONE);

        switch (v.getId()) {
            case R.id.layout_high_sen:
                b1.setVisibility(View.VISIBLE);
                // Picking the option that is already active closes the dialog without touching
                // soundConfig or the label.
                if (sensitivity == 0) {
                    dialog.dismiss();
                    return;
                }
                sensitivity = 0;
                break;
            case R.id.layout_medium_sen:
                b2.setVisibility(View.VISIBLE);
                if (sensitivity == 1) {
                    dialog.dismiss();
                    return;
                }
                sensitivity = 1;
                break;
            case R.id.layout_low_sen:
                b3.setVisibility(View.VISIBLE);
                if (sensitivity == 2) {
                    dialog.dismiss();
                    return;
                }
                sensitivity = 2;
                break;
        }

        // Only soundConfig is updated, which matches the model whose sensitivity row is visible;
        // the change reaches the device on save.
        soundConfig.events.sdSensitivityLevel = sensitivity;

        String sensitivityLevelString;
        if (sensitivity == 0){
            sensitivityLevelString = getResources().getString(R.string.ic_setting_camera_sensitivity_high);
        }else if (sensitivity == 1){
            sensitivityLevelString = getResources().getString(R.string.ic_setting_camera_sensitivity_medium);
        }else{
            sensitivityLevelString = getResources().getString(R.string.ic_setting_camera_sensitivity_low);
        }

        ((Button) findViewById(R.id.ic_sound_sensitivity)).setText(sensitivityLevelString);

        dialog.dismiss();

    }

    private void bindSensitivityButtons(Button b1_high, Button b2_medium, Button b3_low, WheelPickerDialog dialog, DialogInterface dialogInterface) {
        // One listener serves all three rows, and onSensitivityOptionClick tells them apart by
        // view id.
        final android.view.View.OnClickListener onClickListener = v -> onSensitivityOptionClick(b1_high, b2_medium, b3_low, dialog, v);

        dialogView.findViewById(R.id.layout_high_sen).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.layout_medium_sen).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.layout_low_sen).setOnClickListener(onClickListener);
    }

    public void bindViews() {
        levelLayout = (RelativeLayout) findViewById(R.id.lay_sound_level);
        sensitivityLayout = (RelativeLayout) findViewById(R.id.lay_sound_sensitivity);


        switchButton = (ImageButton) findViewById(R.id.ic_SD_switch);
        levelButton = (Button) findViewById(R.id.ic_sound_level);
        sensitivityButton = (Button) findViewById(R.id.ic_sound_sensitivity);


        // Both the row layouts and the buttons inside them route to onClick; the layout ids match
        // no case there, so only taps on the switch and the two buttons act.
        levelLayout.setOnClickListener(this);
        sensitivityLayout.setOnClickListener(this);

        switchButton.setOnClickListener(this);
        levelButton.setOnClickListener(this);
        sensitivityButton.setOnClickListener(this);

        refreshUi();

    }

    public void loadSettings() {


        // Nothing is loaded unless both appState and AppState.deviceState are non-null; otherwise
        // the fields keep their defaults and neither payload is created.
        if (appState != null) {
            if (AppState.deviceState != null) {
                enabled = isValueOne(AppState.deviceState.events.sdEnable);
                // the device stores the level scaled by 300
                level = AppState.deviceState.events.sdLevel / 300;
                sensitivity = AppState.deviceState.events.sdSensitivityLevel;

                // For this model the values from deviceConfig replace the deviceState ones read
                // above.
                if (AppState.modelName.equalsIgnoreCase("IC-3210W")){
                    if (AppState.deviceConfig != null) {
                        enabled = isValueOne(AppState.deviceConfig.events.sdEnable);
                        sensitivity = AppState.deviceConfig.events.sdSensitivityLevel;

                        soundConfig = new SdConfig();
                        // The pair selectNumber from AppState.pairConfig travels in the sent
                        // config alongside the two event fields.
                        soundConfig.pair.selectNumber = AppState.pairConfig.pair.selectNumber;

                        soundConfig.events.sdEnable = AppState.deviceConfig.events.sdEnable;
                        soundConfig.events.sdSensitivityLevel = AppState.deviceConfig.events.sdSensitivityLevel;
                    }
                } else{
                    // Only one of soundSettings and soundConfig is created, chosen by model name.
                    // The other stays null. soundConfig is also left unset when deviceConfig is
                    // null.
                    soundSettings = new SdCardSettings();

                    // Both values are copied raw, so events.level keeps the scaled form (for
                    // example 1500), not the picker index.
                    soundSettings.events.enable = AppState.deviceState.events.sdEnable;
                    soundSettings.events.level = AppState.deviceState.events.sdLevel;
                }
            }
        }
    }

    public void submitSettings() {
        if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
            // 1 is the command id that onDataReceived waits for before committing the change to
            // AppState.
            sendCustomCommand("set", soundConfig, 1);
        }else{
            sendCustomCommand("set", soundSettings, 1);
        }
    }

    public void collectSettings() {
        if (AppState.modelName.equalsIgnoreCase("IC-3210W")){
            // Copies back only the fields the active payload holds, into the same AppState objects
            // they were loaded from.
            AppState.deviceConfig.events.sdEnable = soundConfig.events.sdEnable;
            AppState.deviceConfig.events.sdSensitivityLevel = soundConfig.events.sdSensitivityLevel;
        } else{
            AppState.deviceState.events.sdEnable = soundSettings.events.enable;
            AppState.deviceState.events.sdLevel = soundSettings.events.level;
        }

    }

    @Override
    public void onDataReceived(int type, int cmd, byte[] data, int size) {

        // The reply text is used only for logging.
        String str = new String(data, 0, size);
        if (cmd == 1) {
            if (logEnabled) {
                Log.e(TAG, "SET SOUND DETECTION SUCCESS,str =\n" + str);
            }
            // Order matters: the wait shown by onSave is hidden, AppState is updated from the
            // payload, and then the page navigates back.
            hidePageWaiting();
            this.collectSettings();
            this.setAction(getContext(), "action.back");
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ic_SD_switch:
                // The switch is disabled while its state and the payload are updated, then
                // re-enabled.
                v.setEnabled(false);
                enabled = !enabled;
                setSwitchState(enabled,v);

                if (AppState.modelName.equalsIgnoreCase("IC-3210W")){
                    if (enabled) {
                        soundConfig.events.sdEnable = 1;
                    } else {
                        soundConfig.events.sdEnable = 0;
                    }
                } else{
                    if (enabled) {
                        soundSettings.events.enable = 1;
                    } else {
                        soundSettings.events.enable = 0;
                    }
                }
                v.setEnabled(true);
                break;

            case R.id.ic_sound_level:
                WheelPickerDialog wheelPickerDialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog,
                        WheelPickerDialog.PickerMode.single_weel);

                LayoutInflater mInflater = LayoutInflater.from(getContext());
                // The dialog content is inflated fresh on each open and preset to the current
                // level; its buttons are bound only once the dialog is shown.
                dialogView = mInflater.inflate(R.layout.ic_own_dialog_time_picker, null);

                setupHourPicker(level, dialogView);

                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                wheelPickerDialog.setContentView(dialogView, mParams);

                wheelPickerDialog.setCanceledOnTouchOutside(true);
                wheelPickerDialog.setCancelable(true);

                wheelPickerDialog.setOnShowListener(dialog -> bindTimeDialogButtons(dialog));

                wheelPickerDialog.show();

                break;

            case R.id.ic_sound_sensitivity:
            WheelPickerDialog wheelPickerDialog2 = new WheelPickerDialog(getContext(), R.style.ic_MyDialog,
                    WheelPickerDialog.PickerMode.password_input);

                LayoutInflater mInflater2 = LayoutInflater.from(getContext());
                dialogView = mInflater2.inflate(R.layout.ic_own_dialog_3option_picker, null);

                Button b1_high =  dialogView.findViewById(R.id.btn1_check);
                Button b2_medium =  dialogView.findViewById(R.id.btn2_check);
                Button b3_low =  dialogView.findViewById(R.id.btn3_check);

                // When the dialog opens, only the current sensitivity's check mark is shown, using
                // the same 0, 1, other mapping as refreshUi.
                b1_high.setVisibility(View.GONE);
                b2_medium.setVisibility(View.GONE);
                b3_low.setVisibility(View.GONE);

                if (sensitivity == 0){
                    b1_high.setVisibility(View.VISIBLE);
                }else if (sensitivity == 1){
                    b2_medium.setVisibility(View.VISIBLE);
                }else{
                    b3_low.setVisibility(View.VISIBLE);
                }

                wheelPickerDialog2.setContentView(dialogView);

                // The option rows are bound on show, and the dialog itself is passed in so the
                // handler can dismiss it.
                wheelPickerDialog2.setOnShowListener(dialog -> bindSensitivityButtons(b1_high, b2_medium, b3_low, wheelPickerDialog2, dialog));

                wheelPickerDialog2.show();

                break;

        }
    }

    @Override
    public void onPageLeave() {
        // Leaving disables the left button, sends the back action and resets the page index to 0.
        mainFrame.leftButton.setEnabled(false);
        this.setAction(getContext(), "action.back");
        AppLog.pageIndex = 0;
    }

    @Override
    public void loadData() {
        sendCustomCgi();
    }

    @Override
    public void setBtnStyle(int mode) {
        // mode is not used; the right button is always styled with the done drawable.
        styleButton(mainFrame.rightButton, R.drawable.m_done, 0, true);

    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.ic_setting_camera_sound);

    }

    @Override
    public void onSave() {

        // The waiting indicator stays up until onDataReceived gets a cmd 1 reply and hides it.
        this.showWaitingByType(1);

        submitSettings();

    }

    @Override
    public void updatePage() {
        // Records this page's index, looked up by its simple class name.
        AppLog.pageIndex = this.getPageIndex(this.getClass().getSimpleName());
    }
}
