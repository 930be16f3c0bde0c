/*
 * Shows and edits one environment sensor of the smart bridge: its name, push and e-mail
 * notification, temperature unit, and temperature and humidity limits. loadDevice copies the
 * selected deviceState entry, when its type is 4, into AppState.bridgeInfo as its only device and
 * works out its limits in both Celsius and Fahrenheit. refreshViews fills the settings layout from
 * those fields. Clicks edit the bridgeInfo copy directly, while onSave runs applyTempSettings,
 * which checks and adjusts the typed limits before sending a "set" under id 48. That reply starts
 * a "get" under id 45, whose parsed BridgeConfig replaces deviceState's device list before the
 * page posts action.back.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class SmartBridgeEnvir extends MyFrameLayout implements View.OnClickListener {
    private Context pageContext;
    private String logTag = "SmartBridgeEnvir";
    private MainFrame frame;
    private WheelPickerDialog nameDialog;
    private LifeManager lifeManager;
    private View dialogView;
    private ImageButton pushNotifyButton, emailNotifyButton, tempUnitButton;
    private Button sensorNameButton;
    private boolean debugEnabled = false;
    private Boolean pushEnabled = false, emailEnabled = false, tempUnitFahrenheit = false;
    private EditText tempMaxEdit, tempMinEdit, moistureMaxEdit, moistureMinEdit;
    private TextView tempMaxUnitText, tempMinUnitText;
    private String sensorName;
    /**
     * The Raw values are the limits as stored on the sensor in its own unit, and the F and C
     * fields hold both conversions made in loadDevice. tempConv and tempMinConv hold the last
     * unit-switch result, and notifyState keeps the stored smtpEnable value that refreshViews
     * turns into the e-mail switch.
     */
    private int tempMaxRaw, tempMinRaw, moistureMaxRaw, moistureMinRaw, notifyState, tempMaxF, tempMinF, tempMaxC, tempMinC,
            deviceIndex, tempConv, tempMinConv;
    private LinearLayout sensorEnableLayout, thSensorLayout;
    /**
     * Set true once loadDevice finds a type 4 entry; it gates clicks and whether the
     * temperature/humidity block is shown. loadDevice never sets it back to false.
     */
    private Boolean hasDevice = false;

    public SmartBridgeEnvir(MainFrame frame, LifeManager lifeManager, int i) {
        super(frame.getContext());
        this.frame = frame;

        this.pageContext = frame.getContext();
        this.lifeManager = lifeManager;
        this.deviceIndex = i;
        inflateLayout();
    }

    // 3 turns the e-mail notification on, 0 turns it off
    private int toNotifyState(boolean push) {
        int i = 0;
        if (push) {
            i = 3;
        }
        return i;
    }

    private void inflateLayout() {
        inflate(pageContext, R.layout.ic_smart_bridge_setting_page, this);
        loadDevice();
        bindViews();
    }


    private void refreshViews() {
        // The temperature/humidity block appears only when a sensor was found, and the
        // sensor-enable row is always hidden on this page.
        if (hasDevice) {
            thSensorLayout.setVisibility(View.VISIBLE);
        }
        sensorEnableLayout.setVisibility(View.GONE);

        setSwitchState(this.pushEnabled, pushNotifyButton);

        sensorNameButton.setText(sensorName);

        // The hints give the default limits in the chosen unit (40 °C is 104 °F, 0 °C is 32 °F).
        // The precomputed values are shown only when the maximum is above 0 and the minimum above
        // -1.
        if (tempUnitFahrenheit) {
            tempMaxEdit.setHint("104");
            tempMinEdit.setHint("32");
            if (tempMaxF > 0) {
                tempMaxEdit.setText("" + tempMaxF);
            }
            if (tempMinF > -1) {
                tempMinEdit.setText("" + tempMinF);
            }
            tempUnitButton.setImageResource(R.drawable.ic_button_temp_f);
            tempMaxUnitText.setText(getResources().getString(R.string.ic_str_environment_display_f));
            tempMinUnitText.setText(getResources().getString(R.string.ic_str_environment_display_f));
        } else {
            tempMaxEdit.setHint("40");
            tempMinEdit.setHint("0");
            if (tempMaxC > 0) {
                tempMaxEdit.setText("" + tempMaxC);
            }
            if (tempMinC > -1) {
                tempMinEdit.setText("" + tempMinC);
            }
            tempUnitButton.setImageResource(R.drawable.ic_button_temp_c);
            tempMaxUnitText.setText(getResources().getString(R.string.ic_str_environment_display_c));
            tempMinUnitText.setText(getResources().getString(R.string.ic_str_environment_display_c));
        }

        // The stored values are written after the unit branch and replace whatever it put in the
        // four fields. The fields therefore show the limits in the unit the sensor was saved in.
        tempMaxEdit.setText("" + tempMaxRaw);
        tempMinEdit.setText("" + tempMinRaw);
        moistureMaxEdit.setText("" + moistureMaxRaw);
        moistureMinEdit.setText("" + moistureMinRaw);

        // The e-mail switch is drawn from notifyState, and emailEnabled is recomputed here, so
        // only a stored 3 counts as on.
        if (notifyState == 3) {
            emailEnabled = true;
            emailNotifyButton.setImageResource(R.drawable.m_on);
        } else {
            emailEnabled = false;
            emailNotifyButton.setImageResource(R.drawable.m_off);
        }
    }

    public void bindViews() {
        thSensorLayout = (LinearLayout) findViewById(R.id.lay_TH_sensor);
        sensorEnableLayout = (LinearLayout) findViewById(R.id.lay_sensor_enable);

        pushNotifyButton = (ImageButton) findViewById(R.id.push_notify_enable);
        emailNotifyButton = (ImageButton) findViewById(R.id.email_notify_enable);
        sensorNameButton = (Button) findViewById(R.id.sensor_name);

        tempUnitButton = (ImageButton) findViewById(R.id.temp_unit);
        tempMaxEdit = (EditText) findViewById(R.id.temp_max);
        tempMinEdit = (EditText) findViewById(R.id.temp_min);

        moistureMaxEdit = (EditText) findViewById(R.id.moisture_max);
        moistureMinEdit = (EditText) findViewById(R.id.moisture_min);

        tempMaxUnitText = (TextView) findViewById(R.id.text_temp_max_unit);
        tempMinUnitText = (TextView) findViewById(R.id.text_temp_min_unit);

        pushNotifyButton.setOnClickListener(this);
        emailNotifyButton.setOnClickListener(this);
        sensorNameButton.setOnClickListener(this);

        tempUnitButton.setOnClickListener(this);
        // The four limit fields also get this listener, but onClick has no case for them, so their
        // clicks fall to default.
        tempMaxEdit.setOnClickListener(this);
        tempMinEdit.setOnClickListener(this);
        moistureMaxEdit.setOnClickListener(this);
        moistureMinEdit.setOnClickListener(this);

        refreshViews();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every case writes to bridgeInfo index 0, which exists only after loadDevice has set
        // hasDevice.
        if (!hasDevice) {
            return;
        }
        switch (id) {

            case R.id.email_notify_enable:
                v.setEnabled(false);
                emailEnabled = !emailEnabled;
                AppState.bridgeInfo.smartbridge.device.get(0).smtpEnable = toNotifyState(emailEnabled);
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
                // Same rename flow as the door page: a fresh dialog for each click, an empty name
                // shows the error view, and Done writes the name into the bridgeInfo copy and onto
                // the button before cancel() closes the dialog and re-enables the button.
                nameDialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
                dialogView = LayoutInflater.from(pageContext).inflate(R.layout.ic_own_dialog_sensor_change_name, null);
                nameDialog.setCancelable(true);
                nameDialog.setCanceledOnTouchOutside(true);
                nameDialog.setContentView(dialogView);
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
                        if (newNameLen < 1) {
                            dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
                            return;
                        }

                        AppState.bridgeInfo.smartbridge.device.get(0).name = newNameStr;
                        sensorNameButton.setText(newNameStr);
                        dialogInterface.cancel();
                    });
                    Button cancel = (Button) (dialogView.findViewById(R.id.ic_cancel));
                    cancel.setOnClickListener((v2) -> {
                        dialogInterface.cancel();
                    });
                });
                nameDialog.show();
                v.setEnabled(true);
                break;
            case R.id.temp_unit:
                v.setEnabled(false);
                // Both fields are parsed first only as a check. If either holds no whole number
                // (empty, a sign alone, or beyond int range), the unit stays as it was and nothing
                // is written.
                try {
                    Integer.parseInt(tempMaxEdit.getText().toString());
                    Integer.parseInt(tempMinEdit.getText().toString());
                } catch (NumberFormatException e) {
                    v.setEnabled(true);
                    break;
                }
                // The unit flips before converting, so the true branch turns Celsius text into
                // Fahrenheit and the false branch does the reverse.
                tempUnitFahrenheit = !tempUnitFahrenheit;
                AppState.bridgeInfo.smartbridge.device.get(0).temperatureUnit = boolToInt(tempUnitFahrenheit);

                if (tempUnitFahrenheit) {
                    // Casting to int truncates toward zero. For example, 40 °C gives 40 × 1.8 + 32
                    // = 104, and 37 °C gives 98.6, shown as 98. Going back, 98 °F gives 66 ×
                    // 0.5556 = 36.7, shown as 36, so a round trip can end lower than it started.
                    tempConv = (int) (Integer.parseInt(tempMaxEdit.getText().toString()) * 1.8 + 32);
                    tempMinConv = (int) (Integer.parseInt(tempMinEdit.getText().toString()) * 1.8 + 32);
                    tempMaxEdit.setHint("104");
                    tempMinEdit.setHint("32");
                    tempUnitButton.setImageResource(R.drawable.ic_button_temp_f);
                    tempMaxUnitText.setText(getResources().getString(R.string.ic_str_environment_display_f));
                    tempMinUnitText.setText(getResources().getString(R.string.ic_str_environment_display_f));

                } else {
                    tempConv = (int) ((Integer.parseInt(tempMaxEdit.getText().toString()) - 32.0) * 0.5555555555555556);
                    tempMinConv = (int) ((Integer.parseInt(tempMinEdit.getText().toString()) - 32.0) * 0.5555555555555556);
                    tempMaxEdit.setHint("40");
                    tempMinEdit.setHint("0");
                    tempUnitButton.setImageResource(R.drawable.ic_button_temp_c);
                    tempMaxUnitText.setText(getResources().getString(R.string.ic_str_environment_display_c));
                    tempMinUnitText.setText(getResources().getString(R.string.ic_str_environment_display_c));

                }

                // The fields are updated only for a maximum above 0 and a minimum above -1, but
                // both converted values are stored either way. For example, 20 °F becomes -6 °C,
                // which is written to temperatureMin while the field keeps 20.
                if (tempConv > 0) {
                    tempMaxEdit.setText("" + tempConv);
                }
                if (tempMinConv > -1) {
                    tempMinEdit.setText("" + tempMinConv);
                }

                AppState.bridgeInfo.smartbridge.device.get(0).temperatureMax = tempConv;
                AppState.bridgeInfo.smartbridge.device.get(0).temperatureMin = tempMinConv;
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
        // Reloads from deviceState, replacing the bridgeInfo copy and any unsaved edits when the
        // entry is still type 4.
        loadDevice();
        refreshViews();
        AppLog.currentPage = getPageIndex(SmartBridgeEnvir.this.getClass().getSimpleName());
    }

    public void loadDevice() {
        if (appState == null) {
            return;
        }
        // Only the name and the raw limits are reset here. When no type 4 entry is found, the
        // switches, unit and notifyState keep their earlier values.
        sensorName = "";
        tempMaxRaw = tempMinRaw = moistureMaxRaw = moistureMinRaw = 0;
        // type 4 is an environment (temperature/humidity) sensor
        if (AppState.deviceState.smartbridge.device != null && AppState.deviceState.smartbridge.device.size() >= 1 && AppState.deviceState.smartbridge.device.get(deviceIndex).type == 4) {
            hasDevice = true;
            // Leaves a copy of this sensor alone at index 0 of the outgoing settings, which onClick
            // and applyTempSettings write through; the store changes only once it is read back.
            AppState.bridgeInfo.smartbridge.device.clear();
            DeviceInfo device = JsonUtils.parseJson(JsonUtils.toJson(AppState.deviceState.smartbridge.device.get(deviceIndex)), DeviceInfo.class);
            AppState.bridgeInfo.smartbridge.device.add(device);
            sensorName = AppState.deviceState.smartbridge.device.get(deviceIndex).name;
            tempMaxRaw = AppState.deviceState.smartbridge.device.get(deviceIndex).temperatureMax;
            tempMinRaw = AppState.deviceState.smartbridge.device.get(deviceIndex).temperatureMin;
            moistureMaxRaw = AppState.deviceState.smartbridge.device.get(deviceIndex).humidityMax;
            moistureMinRaw = AppState.deviceState.smartbridge.device.get(deviceIndex).humidityMin;
            pushEnabled = isValueOne(AppState.deviceState.smartbridge.device.get(deviceIndex).pnEnable);
            tempUnitFahrenheit = isValueOne(AppState.deviceState.smartbridge.device.get(deviceIndex).temperatureUnit);

            notifyState = AppState.deviceState.smartbridge.device.get(deviceIndex).smtpEnable;

            // Both units are worked out from the stored unit. For example, a stored 104 in
            // Fahrenheit gives tempMaxC (104 - 32) × 0.5556 = 40, and a stored 25 in Celsius gives
            // tempMaxF 25 × 1.8 + 32 = 77.
            if (tempUnitFahrenheit) {
                tempMaxF = tempMaxRaw;
                tempMinF = tempMinRaw;
                tempMaxC = (int) ((tempMaxRaw - 32.0) * 0.5555555555555556);
                tempMinC = (int) ((tempMinRaw - 32.0) * 0.5555555555555556);
            } else {
                tempMaxC = tempMaxRaw;
                tempMinC = tempMinRaw;
                tempMaxF = (int) ((tempMaxRaw * 1.8) + 32);
                tempMinF = (int) ((tempMinRaw * 1.8) + 32);
            }

        }

    }


    /**
     * Reads the four limit fields and checks them against the range of the current unit and
     * against each other. Equal pairs are pulled apart so the maximum stays above the minimum,
     * then all four go into the bridgeInfo copy and the set under id 48 is sent. Any failed check
     * shows an error and sends nothing.
     */
    public void applyTempSettings() {
        EditText maxEdit = (EditText) findViewById(R.id.temp_max);
        EditText minEdit = (EditText) findViewById(R.id.temp_min);

        EditText maxMoistureEdit = (EditText) findViewById(R.id.moisture_max);
        EditText minMoistureEdit = (EditText) findViewById(R.id.moisture_min);

        int tempmax;
        int tempmin;
        int humidmax = 95;
        int humidmin = 0;

        // The defaults (40/0 °C or 104/32 °F for temperature, 95/0 for humidity) apply to any
        // value whose parse fails. Parsing stops at the first failure, so fields before it keep
        // their typed value and those after it keep the default.
        if (tempUnitFahrenheit) {
            tempmax = 104;
            tempmin = 32;
        } else {
            tempmax = 40;
            tempmin = 0;
        }

        try {
            tempmax = Integer.parseInt(maxEdit.getText().toString());
            tempmin = Integer.parseInt(minEdit.getText().toString());
            humidmax = Integer.parseInt(maxMoistureEdit.getText().toString());
            humidmin = Integer.parseInt(minMoistureEdit.getText().toString());
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }

        // Fahrenheit limits must lie in 31..158 and Celsius limits in 0..70. Equal limits are
        // pulled apart by one: at the top of the range the minimum drops (158/158 becomes
        // 158/157), otherwise the maximum rises (50/50 becomes 51/50). A minimum above the maximum
        // is an error.
        if (this.tempUnitFahrenheit) {
            if (tempmax > 158 || tempmax < 31 || tempmin > 158 || tempmin < 31) {
                showError(this.getResources().getString(R.string.ic_str_temp_error_f));
                return;
            }

            if (tempmax == tempmin && tempmax == 158) {
                tempmin--;
            } else if (tempmax == tempmin && tempmax >= 31) {
                tempmax++;
            } else if (tempmin > tempmax) {
                showError(this.getResources().getString(R.string.ic_str_temp_error));
                return;
            }
        } else {
            if (tempmax > 70 || tempmax < 0 || tempmin > 70 || tempmin < 0) {
                showError(this.getResources().getString(R.string.ic_str_temp_error_c));
                return;
            }

            if (tempmax == tempmin && tempmax == 70) {
                tempmin--;
            } else if (tempmax == tempmin && tempmax >= 0) {
                tempmax++;
            } else if (tempmin > tempmax) {
                showError(this.getResources().getString(R.string.ic_str_temp_error));
                return;
            }
        }

        // Humidity passes here when the maximum is at most 100 and the minimum at least 0. The
        // ordering check below catches the rest; for example, a maximum of 30 with a minimum of 50
        // fails there.
        if (!(humidmax <= 100 && humidmin >= 0) || !(humidmax <= 100 && humidmin >= 0)) {
            showError(this.getResources().getString(R.string.ic_str_rh_error_limit));
            return;
        }

        // Equal humidity limits are split the same way as temperature: 100/100 gets a minimum of
        // 99, and 60/60 gets a maximum of 61.
        if (humidmin == humidmax && humidmin == 100) {
            humidmin--;
        } else if (humidmin == humidmax && humidmin >= 0) {
            humidmax++;
        } else if (humidmin > humidmax) {
            showError(this.getResources().getString(R.string.ic_str_rh_error));
            return;
        }

        AppState.bridgeInfo.smartbridge.device.get(0).temperatureMax = tempmax;
        AppState.bridgeInfo.smartbridge.device.get(0).temperatureMin = tempmin;
        AppState.bridgeInfo.smartbridge.device.get(0).humidityMax = humidmax;
        AppState.bridgeInfo.smartbridge.device.get(0).humidityMin = humidmin;

        // The waiting view is hidden only by a successful id 45 reply that follows this set.
        sendCustomCommand("set", AppState.bridgeInfo, 48);
        showWaitingByType(1);
    }

    /**
     * Copies the fetched count and device list into deviceState. A new ArrayList is used because
     * the id 48 reply clears bridgeConfig's list before the next get, which would otherwise empty
     * deviceState's list too. Unlike the door page, the smartbridge enable flag is not copied.
     */
    public void syncSensorData() {
        AppState.deviceState.smartbridge.number = AppState.bridgeConfig.smartbridge.number;
        AppState.deviceState.smartbridge.device = new ArrayList<>(AppState.bridgeConfig.smartbridge.device);
    }

    @Override
    public void onDataReceived(int id, int cmd, byte[] data, int length) {
        String str = new String(data, 0, length);

        if (cmd == 45) {
            if (debugEnabled == true) {
                Log.e(logTag, "GET SMART_BRIDGE SUCCESS,str =\n" + str);
            }

            AppState.bridgeConfig = JsonUtils.parseCommand(str, BridgeConfig.class);
            if (AppState.bridgeConfig == null) {
                return;
            }
            hidePageWaiting();
            syncSensorData();
            setAction(getContext(), "action.back");
        } else if (cmd == 48) {
            if (debugEnabled == true) {
                Log.e(logTag, "SET SMART_BRIDGE_ENVIR SUCCESS,str =\n" + str);
            }
            // After a set, the config is created if absent and its list cleared, then sent as the
            // payload of a get under id 45, so deviceState is refreshed from the bridge.
            if (AppState.bridgeConfig == null) {
                AppState.bridgeConfig = new BridgeConfig();
            }
            AppState.bridgeConfig.smartbridge.device.clear();
            sendCustomCommand("get", AppState.bridgeConfig, 45);
        }

    }

    @Override
    public void loadData() {
        // Sends the bridgeInfo copy as it stands, without the checks in applyTempSettings and
        // without a waiting view.
        sendCustomCommand("set", AppState.bridgeInfo, 48);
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
        applyTempSettings();
    }
}
