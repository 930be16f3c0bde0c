/*
 * Edits the camera's temperature and humidity alert thresholds, the temperature unit and the two
 * alert e-mail switches. Opening the page sends a get (id 23). The reply replaces
 * AppState.sensorSettings, and updatePage reloads the cached fields and repaints them. Toggles
 * write straight into AppState.sensorSettings, while the thresholds are validated and written only
 * on save, which sends a set (id 24). The 24 reply converts the cached current temperature to the
 * new unit and leaves the page. Both limits are cached in Celsius and Fahrenheit so a unit switch
 * can repaint without another request.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import app.model2.SensorSettings;
import app.model.AppLog;
import app.model.AppState;
import app.device.model.JsonUtils;

public class EnvirSensorPage extends MyFrameLayout implements View.OnClickListener {

    private String TAG = "EnvirSensorPage";
    private Boolean mDebugMode = false;

    private MainFrame mainFrame;
    private LifeManager lifeSDK;
    private Context context;

	/*Notify Switches*/
    private ImageButton tempUnitSwitch; //temperature switch button
    private ImageButton rhNotifyButton; //humidity notify button
    private ImageButton tempNotifyButton; //temperature notify button

    private EditText envirUpText; //up temperature EditText
    private EditText envirDownText; //down temperature EditText
    private EditText rhUpText; //up humidity EditText
    private EditText rhDownText; //down humidity EditText

    /**
     * true means the device stores and shows temperatures in Fahrenheit; it mirrors
     * temperatureUnit, where 1 means Fahrenheit.
     */
    private boolean tempIsUnit; //false:Celsius True:Fahrenheit
    private boolean rhNotifyOn;
    private boolean tempNotifyOn;
    /**
     * Integer limits kept in both units. The upper values are shown only when above 0 and the
     * lower only when above -1, so a zero upper limit leaves its field blank.
     */
    private int fahUpTemp, fahDownTemp,
            cedUptemp,cedDowntemp,
            humUpTemp, humDownTemp; //EditTexts values(cache)

    /**
     * The settings are read here only if AppState.sensorSettings already exists; otherwise the
     * fields show their defaults until the id 23 reply arrives.
     */
    public EnvirSensorPage(MainFrame mainFrame, LifeManager lifeSDK) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        this.lifeSDK = lifeSDK;
        context = mainFrame.getContext();
        initView();
    }

    /**
     * Shows an error and focuses the empty field when either field is empty.
     *
     * @return true if a field is empty
     */
    private boolean validateFields(EditText editTextUp, EditText editTextDown){
        // The return value is inverted: true means a field was empty, and the error has already
        // been shown.
        if (editTextUp.getText().length() < 1 || editTextDown.getText().length() < 1) {
            showError(getContext().getResources().getString(R.string.setting_camera_email_fill_fields));
            //Auto focus
            if (editTextUp.getText().length() < 1) editTextUp.requestFocus();
            else if (editTextDown.getText().length() < 1) editTextDown.requestFocus();
            return true;
        } else {
            return false;
        }
    }

    private void initView() {
        // Runs before inflating, so bindViews can write the cached values into the new fields.
        loadSensorSettings();
        LayoutInflater.from(context).inflate(R.layout.ic_envir_sensor_page, this, true);
        bindViews();
    }

    /**
     * Runs through post from onDataReceived, so the reload happens on the UI thread.
     */
    private void reloadData() {
        updatePage();
    }


    /**
     * Can be called again after each reload; it looks the views up, re-attaches listeners and
     * writes the cached values for the current unit into the fields and unit labels.
     */
    public void bindViews(){
        //switches
        tempUnitSwitch = (ImageButton) findViewById(R.id.ic_temp_unit_switch);
        rhNotifyButton = (ImageButton) findViewById(R.id.ic_rh_notify);
        tempNotifyButton = (ImageButton) findViewById(R.id.ic_temp_notify);

        //EditText
        envirUpText = (EditText) findViewById(R.id.ic_envir_up);
        envirDownText = (EditText) findViewById(R.id.ic_envir_down);
        rhUpText = (EditText) findViewById(R.id.ic_rh_up);
        rhDownText = (EditText) findViewById(R.id.ic_rh_down);

        //add listeners
        tempUnitSwitch.setOnClickListener(this);
        rhNotifyButton.setOnClickListener(this);
        tempNotifyButton.setOnClickListener(this);

        //Set humidity values
        if(humUpTemp > 0) rhUpText.setText("" + humUpTemp);
        // A lower humidity of 0 is still shown, while an upper value must be positive.
        if(humDownTemp > -1) rhDownText.setText("" + humDownTemp);

        //Set temperture values
        TextView envirUpCText = findViewById(R.id.ic_en_left_up);
        TextView envirDownCText = findViewById(R.id.ic_envir_down_left);

        // Fills the temperature fields only from the cache matching the current unit, and switches
        // the icon and unit labels to match.
        if(tempIsUnit) {
            //set fahrenheit
            if(fahUpTemp > 0) envirUpText.setText("" + fahUpTemp);
            if(fahDownTemp > -1) envirDownText.setText("" + fahDownTemp);
            //set the temperature unit
            tempUnitSwitch.setImageResource(R.drawable.ic_button_temp_f);
            envirUpCText.setText(getResources().getString(R.string.ic_str_environment_display_f));
            envirDownCText.setText(getResources().getString(R.string.ic_str_environment_display_f));

        } else {
            //set Celsius
            if(cedUptemp > 0) envirUpText.setText("" + cedUptemp);
            if(cedDowntemp > -1) envirDownText.setText("" + cedDowntemp);
            //set the temperature unit
            tempUnitSwitch.setImageResource(R.drawable.ic_button_temp_c);
            envirUpCText.setText(getResources().getString(R.string.ic_str_environment_display_c));
            envirDownCText.setText(getResources().getString(R.string.ic_str_environment_display_c));
        }

        setSwitchState(rhNotifyOn, rhNotifyButton);
        setSwitchState(tempNotifyOn, tempNotifyButton);
    }

    /**
     * Without appState or a received settings object, the cached fields keep their old values.
     */
    public void loadSensorSettings() {
        if(appState == null)
            return;
        if(AppState.sensorSettings == null)
            return;

        this.tempIsUnit = isValueOne(AppState.sensorSettings.events.temperatureUnit);
        this.rhNotifyOn = isValueOne(AppState.sensorSettings.events.moistureMailEnable);
        this.tempNotifyOn = isValueOne(AppState.sensorSettings.events.temperatureMailEnable);

        // The device stores one pair of limits in its own unit; the other unit is derived and
        // truncated toward zero.
        if(tempIsUnit) {
            //Fahrenheit
            this.fahUpTemp = AppState.sensorSettings.events.temperatureMax;
            this.fahDownTemp = AppState.sensorSettings.events.temperatureMin;
            //Convert
            this.cedUptemp = (int) ((this.fahUpTemp - 32.0) * (5.0 / 9));
            this.cedDowntemp = (int) ((this.fahDownTemp - 32.0) * (5.0 / 9));
        } else {
            //Temperature Celsius
            this.cedUptemp = AppState.sensorSettings.events.temperatureMax;
            this.cedDowntemp = AppState.sensorSettings.events.temperatureMin;
            //Convert
            this.fahUpTemp = (int) (this.cedUptemp * 1.8 + 32.0);
            this.fahDownTemp = (int) (this.cedDowntemp * 1.8 + 32.0);
        }

        this.humUpTemp = AppState.sensorSettings.events.moistureMax;
        this.humDownTemp = AppState.sensorSettings.events.moistureMin;
    }

    /**
     * Buffer environment sensor settings
     *
     */
    public void saveSensorSettings() {
        // Reads the views again by id instead of using the fields set in bindViews.
        EditText envirUpText = (EditText) findViewById(R.id.ic_envir_up);
        EditText envirDownText = (EditText) findViewById(R.id.ic_envir_down);

        EditText rhUpText = (EditText) findViewById(R.id.ic_rh_up);
        EditText rhDownText = (EditText) findViewById(R.id.ic_rh_down);

        // Stops at the first empty pair, so only one error shows.
        if(validateFields(envirUpText, envirDownText) || validateFields(rhUpText, rhDownText))
            return;

        // If parsing fails part way, values parsed before the failure are kept and the rest stay
        // 0, and the range checks below decide the outcome.
        int envirUpVal = 0, envirDownVal = 0;
        int rhUpVal = 0, rhDownVal = 0;

        try {
            envirUpVal = Integer.parseInt(envirUpText.getText().toString());
            envirDownVal = Integer.parseInt(envirDownText.getText().toString());
            rhUpVal = Integer.parseInt(rhUpText.getText().toString());
            rhDownVal = Integer.parseInt(rhDownText.getText().toString());
        } catch (NumberFormatException | NullPointerException nfe) {
            // Do nothing.
        }

        //Check the environment values
        if (tempIsUnit) {
            //Fahrenheit
            if (envirUpVal > 158 || envirUpVal < 31 || envirDownVal > 158 || envirDownVal < 31) {
                showError(getResources().getString(R.string.ic_str_temp_error_f));
                return;
            } else {
                // The ranges are 31 to 158 F and 0 to 70 C. Equal limits are spread one apart
                // rather than rejected: 158/158 becomes 158/157 and 50/50 becomes 51/50. Only a
                // lower limit above the upper one is an error.
                if (envirUpVal == envirDownVal && envirUpVal == 158)
                    envirDownVal--;
                else if (envirUpVal == envirDownVal && envirUpVal >= 31)
                    envirUpVal++;
                else if (envirDownVal > envirUpVal) {
                    //"Upper temperature limit should be higher than or equal to lower limit."
                    showError(getResources().getString(R.string.ic_str_temp_error));
                    return;
                }
            }

        } else {
            //Celsius
            if (envirUpVal > 70 || envirUpVal < 0 || envirDownVal > 70 || envirDownVal < 0) {
                showError(getResources().getString(R.string.ic_str_temp_error_c));
                return;
            } else {
                // Celsius follows the same rule: 70/70 becomes 70/69 and 20/20 becomes 21/20.
                if (envirUpVal == envirDownVal && envirUpVal == 70)
                    envirDownVal--;
                else if (envirUpVal == envirDownVal && envirUpVal >= 0)
                    envirUpVal++;
                else if (envirDownVal > envirUpVal) {
                    //"Upper temperature limit should be higher than or equal to lower limit."
                    showError(getResources().getString(R.string.ic_str_temp_error));
                    return;
                }
            }
        }

        //Humidity
        if (rhUpVal > 100 || rhDownVal < 0 || rhUpVal > 100 || rhDownVal < 0) {
            showError(getResources().getString(R.string.ic_str_rh_error_limit));
            return;
        } else {
            // Humidity follows the same rule: 100/100 becomes 100/99 and 40/40 becomes 41/40.
            if (rhDownVal == rhUpVal && rhDownVal == 100)
                rhDownVal--;
            else if (rhDownVal == rhUpVal && rhDownVal >= 0)
                rhUpVal++;
            else if (rhDownVal > rhUpVal) {
                //"Upper humidity limit should be higher than or equal to lower limit."
                showError(getResources().getString(R.string.ic_str_rh_error));
                return;
            }
        }

        // The limits are stored in whatever unit the switch currently shows; the unit itself was
        // already written by the toggle.
        AppState.sensorSettings.events.temperatureMax = envirUpVal;
        AppState.sensorSettings.events.temperatureMin = envirDownVal;
        AppState.sensorSettings.events.moistureMax = rhUpVal;
        AppState.sensorSettings.events.moistureMin = rhDownVal;

        // The id 24 reply hides the waiting indicator, runs syncSettings and goes back.
        sendCustomCommand("set", AppState.sensorSettings, 24);
        showWaitingByType(1);
        // Cleared by syncSettings, unless one of its early returns skips the conversion.
        AppLog.sensorSettingPending = true;
    }

    /**
     * Sync Device data
     */
    public void syncSettings() {
        // Converts the cached live temperature reading to the unit just saved, so other screens
        // show it in that unit.
        AppState.deviceState.events.temperatureUnit = AppState.sensorSettings.events.temperatureUnit;

        if(AppState.deviceState.events.temperatureUnit == 0) { //temperature Unit Celsius
            // The value is used as a guess at the reading's unit: below 31 it is treated as
            // already Celsius and left alone. Otherwise, for example, 86 becomes (86 - 32) * 5/9 =
            // 30.
            if(AppState.deviceState.status.temperature < 31) return;
            AppState.deviceState.status.temperature = (int) ((AppState.deviceState.status.temperature - 32.0) * (5.0 / 9));

        } else { //temperature Unit Fahrenheit
            // Above 70 it is treated as already Fahrenheit; otherwise, for example, 25 becomes 25
            // * 1.8 + 32 = 77.
            if(AppState.deviceState.status.temperature > 70) return;
            AppState.deviceState.status.temperature = (int) (AppState.deviceState.status.temperature * 1.8 + 32.0);
        }
        AppLog.sensorSettingPending = false;
    }

    /**
     * Handles the get reply (23) and the set reply (24); other ids are ignored.
     */
    @Override
    public void onDataReceived(int tcpType, int tcpCmd, byte[] data, int size) {
        String dataRdpStr = new String(data, 0, size);
        switch (tcpCmd) {
            case 23:
                if (mDebugMode) Log.e(TAG, "GET SENSOR DATA SUCCESS");
                hidePageWaiting();
                //save sensor setting from Device
                AppState.sensorSettings = JsonUtils.parseCommand(dataRdpStr, SensorSettings.class);
                // An unparseable reply leaves AppState.sensorSettings null, so later loads return
                // early and the fields stay as they were.
                if (AppState.sensorSettings == null) return;
                post(this::reloadData);
                break;
            case 24:
                if (mDebugMode) Log.e(TAG, "SET SENSOR DATA SUCCESS");
                hidePageWaiting();
                hideKeyboard((EditText) findViewById(R.id.ic_envir_up));
                // The unit conversion runs only after the device confirms the save.
                syncSettings();
                setAction(getContext(), "action.back");
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Switching units flips the flag, writes the new unit into the shared settings at
            // once, and converts the numbers typed in the two temperature fields. The unit is sent
            // with the next save.
            case R.id.ic_temp_unit_switch:
                tempIsUnit = !tempIsUnit;
                // boolToInt stores true as Fahrenheit.
                AppState.sensorSettings.events.temperatureUnit = boolToInt(tempIsUnit);

                ImageView  ic = (ImageButton) findViewById(R.id.ic_temp_unit_switch);
                //get EditText in Layout
                EditText envirUpText = (EditText) findViewById(R.id.ic_envir_up);
                EditText envirDownText = (EditText) findViewById(R.id.ic_envir_down);
                //get TextView
                TextView envirUpCText = findViewById(R.id.ic_en_left_up);
                TextView envirDownCText = findViewById(R.id.ic_envir_down_left);
                if(tempIsUnit) {
                    //Change Temperature Unit from Celsius to Fahrenheit
                    ic.setImageResource(R.drawable.ic_button_temp_f);
                    envirUpText.setHint("104");
                    envirDownText.setHint("32");
                    envirUpCText.setText(getResources().getString(R.string.ic_str_environment_display_f));
                    envirDownCText.setText(getResources().getString(R.string.ic_str_environment_display_f));

                    //change value
                    validateFields(envirUpText, envirDownText);
                    // An empty field shows the fill-fields error, but the other field is still
                    // converted. A value is written back only when the matching cached limit
                    // passes the same display threshold used in bindViews.
                    int temNu1,temNu2 = 0;
                    if(envirUpText.getText().length() >= 1){
                        temNu1 = Integer.parseInt(envirUpText.getText().toString());
                        temNu1 = (int) (temNu1 * 1.8 + 32.0);
                        // For example, 40 typed in Celsius becomes 104.
                        if(this.fahUpTemp > 0) envirUpText.setText("" + temNu1);
                    }
                    if(envirDownText.getText().length() >= 1) {
                        temNu2 = Integer.parseInt(envirDownText.getText().toString());
                        temNu2 = (int) (temNu2 * 1.8 + 32.0);
                        if(this.fahDownTemp > -1) envirDownText.setText("" + temNu2);
                    }

                } else {
                    //Change Temperature Unit from Fahrenheit to Celsius
                    ic.setImageResource(R.drawable.ic_button_temp_c);
                    envirUpText.setHint("40");
                    envirDownText.setHint("0");
                    envirUpCText.setText(getResources().getString(R.string.ic_str_environment_display_c));
                    envirDownCText.setText(getResources().getString(R.string.ic_str_environment_display_c));

                    //change value
                    validateFields(envirUpText, envirDownText);
                    // Truncation makes round trips lossy: 33 F becomes 0 C, and switching back
                    // gives 32 F.
                    int temNu1,temNu2 = 0;
                    if(envirUpText.getText().length() >= 1){
                        temNu1 = Integer.parseInt(envirUpText.getText().toString());
                        temNu1 = (int) ((temNu1 - 32.0) * (5.0 / 9));
                        // For example, 104 typed in Fahrenheit becomes 40.
                        if(this.cedUptemp > 0) envirUpText.setText("" + temNu1);
                    }
                    if(envirDownText.getText().length() >= 1) {
                        temNu2 = Integer.parseInt(envirDownText.getText().toString());
                        temNu2 = (int) ((temNu2 - 32.0) * (5.0 / 9));
                        if(this.cedDowntemp > -1) envirDownText.setText("" + temNu2);
                    }
                }
                break;
            case R.id.ic_rh_notify:
                rhNotifyOn = !rhNotifyOn;
                // The e-mail switches change only the shared settings object; they reach the
                // device with the next save.
                AppState.sensorSettings.events.moistureMailEnable = boolToInt(rhNotifyOn);
                setSwitchState(rhNotifyOn, rhNotifyButton);
                break;
            case R.id.ic_temp_notify:
                tempNotifyOn = !tempNotifyOn;
                AppState.sensorSettings.events.temperatureMailEnable = boolToInt(tempNotifyOn);
                setSwitchState(tempNotifyOn, tempNotifyButton);
                break;
        }
    }

    @Override
    public void onPageLeave() {
        mainFrame.leftButton.setEnabled(false);
        hideKeyboard((EditText) findViewById(R.id.ic_envir_up));
        setAction(getContext(), "action.back");
        // Index 5 marks the page to return to after leaving.
        AppLog.pageIndex = 5;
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
        mainFrame.titleText.setText(R.string.ic_str_environment);
        // The waiting indicator stays until the id 23 reply hides it.
        showWaitingByType(2);
        // Opening the page fetches the thresholds (id 23); the reply reloads the page.
        sendCustomCommand("get", AppState.sensorSettings, 23);
    }

    /**
     * The done button runs validation and, if it passes, the set request.
     */
    @Override
    public void onSave() {
        saveSensorSettings();
    }

    /**
     * Called through reloadData after a get reply and also directly. It records the page index,
     * hides waiting, re-reads the cache and repaints.
     */
    @Override
    public void updatePage() {
        AppLog.pageIndex = getPageIndex(getClass().getSimpleName());
        hidePageWaiting();
        //reload data
        loadSensorSettings();
        bindViews();
    }
}
