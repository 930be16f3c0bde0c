/*
 * Shows and edits an IP camera's settings inside MainFrame: name, password, image flip, light
 * mode, and the night-vision, motion and privacy switches. The constructor copies current values
 * from AppState into fields (loadConfig), inflates and binds the views, sets which rows each model
 * shows, and then posts updateViews to fill the labels. A tap changes a local flag or opens a
 * dialog, fills a config object and sends it with sendCustomCommand under a numeric command id.
 * The device's reply arrives in onDataReceived under the same id. For name and password it writes
 * the device database and AppState; for the other ids it calls updateStatus, which copies the sent
 * value into AppState and reloads the page fields. One model keeps its state in
 * AppState.deviceConfig and uses its own config classes (called the deviceConfig model here); the
 * others use AppState.deviceState.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;
import com.garmetra.sdk.LifeManager;

import java.util.List;

import app.device.model.DeviceIdRequest;
import app.device.model.JsonUtils;
import app.device.store.DeviceInfo;
import app.filter.CharFilter;
import app.filter.InputFilterType;
import app.model.AppLog;
import app.model.AppState;
import app.model2.AvFlipConfig;
import app.model2.BasicSettings;
import app.model2.CmdResponse;
import app.model2.IrControlConfig;
import app.model2.MdEventConfig;
import app.model2.PasswordConfig;
import app.model2.PrivacyConfig;
import app.settings.AlightConfig;
import app.settings.IrConfig;
import app.settings.OnlineConfig;
import app.settings.PirConfig;

public class IpcamSetting extends MyFrameLayout implements View.OnClickListener {
    private Button passwordButton = null;
    private Button nameButton = null;
    private Button lightModeButton = null;
    private Button flipButton = null;
    private ImageButton showNightButton = null;
    private ImageButton showMdButton = null;
    private ImageButton privateButton = null;
    private TextView idText = null;
    private TextView usernameText = null;
    private TextView motionText = null;
    private View dialogView = null;
    /**
     * Log tag; every Log.e call in this class uses it.
     */
    private String tag = "IpcamSetting";
    private String ipcamName = null;
    private String hostName = null;
    private String password = null;
    private String newPassword = null;
    private String confirmPassword = null;
    /**
     * Filled from AppState.deviceState.basic.mac and shown read-only in idText.
     */
    private String ipcamId = null;
    /**
     * Filled from AppState.lanIp in loadConfig.
     */
    private String authToken = null;
    /**
     * The config objects below are rebuilt by every loadConfig call. Only the set that matches the
     * current model family is created, so the other set stays null after construction.
     */
    private AvFlipConfig flipConfig = null;
    /**
     * 0 shows "0°"; any other value, such as the 3 that the flip tap sends, shows "180°".
     */
    private int flipMode = 0;
    /**
     * Used only by the deviceConfig model. 0 and 1 show light mode 1, and every other value shows
     * light mode 2.
     */
    private int lightMode = 0;
    private MdEventConfig mdEventConfig = null;
    private PirConfig pirConfig = null;
    private IrControlConfig irControlConfig = null;
    private IrConfig irConfig = null;
    private AlightConfig lightConfig = null;
    /**
     * Always set to 32 in loadConfig. The name dialog's CharFilter uses it as the length cap.
     */
    private int nameMaxLength;
    private PrivacyConfig privacyConfig = null;
    /**
     * Same simple name as the model2 PrivacyConfig, so it is fully qualified. Only the
     * deviceConfig model uses it.
     */
    private app.settings.PrivacyConfig settingsPrivacyConfig = null;
    private PasswordConfig passwordConfig = null;
    private String model = null;
    private BasicSettings basicSettings = null;
    /**
     * The three flags mirror the device switches. The click handlers flip them before the device
     * answers, and loadConfig resets them from AppState.
     */
    private boolean nightVisionOn;
    private boolean motionOn = false;
    private boolean privacyOn = false;
    private WheelPickerDialog passwordDialog = null;
    private WheelPickerDialog nameDialog = null;
    /**
     * Read from AppState.deviceState.basic.passwordMaxLen and applied to both password fields when
     * the dialog opens.
     */
    private int passwordMaxLength;
    private LinearLayout smartBridgeLayout = null;
    private RelativeLayout layPir = null;
    private RelativeLayout soundLayout = null;
    private LinearLayout pushLayout = null;
    private LinearLayout advanceLayout = null;
    private LinearLayout privacyLayout = null;
    private RelativeLayout nightVisionLayout = null;
    private RelativeLayout layFlip = null;
    private RelativeLayout layLightMode = null;
    private RelativeLayout layMotion = null;
    /**
     * Gates most Log.e calls. Because it starts false, those debug lines stay silent.
     */
    private Boolean debugEnabled = false;
    /**
     * Set by onSave and cleared by the next loadData, so one refresh tap reloads the page once.
     */
    private boolean isClickRefresh = false;
    private MainFrame mainFrame = null;
    private Context appContext = null;
    private LifeManager lifeManager = null;

    /**
     * loadConfig must run before initView. updateLayoutVisibility reads this.model and updateViews
     * reads the loaded fields, and both run from initView.
     */
    public IpcamSetting(MainFrame frame, LifeManager lifeManager) {
        super(frame.getContext());
        this.mainFrame = frame;
        this.appContext = getContext();
        this.lifeManager = lifeManager;
        this.loadConfig();
        this.initView();
    }

    private void initView() {
        LayoutInflater.from(this.appContext).inflate(R.layout.ic_setting_page, this, true);
        this.initLayout();
        // Posting defers updateViews until after the constructor has returned, so the labels are
        // filled from the view's message queue.
        this.scheduleViewUpdate();
    }

    private void scheduleViewUpdate() {
        // Queued rather than run at once, so the labels change later than the call that asked for
        // it.
        this.post(this::updateViews);
    }

    private void updateViews() {
        this.nameButton.setText(this.ipcamName);
        this.idText.setText(this.ipcamId);
        this.passwordButton.setText(this.password);
        this.usernameText.setText(this.hostName);
        this.flipButton.setText(this.flipMode == 0 ? "0°" : "180°");
        // A lightMode of 0, the field's default before any device value, also shows the mode-1
        // label. For example, 1 gives mode 1 and 2 gives mode 2.
        this.lightModeButton.setText((this.lightMode == 0 || this.lightMode == 1) ? getResources().getString(R.string.ic_light_mode_1) : getResources().getString(R.string.ic_light_mode_2));
        setSwitchState(this.nightVisionOn, this.showNightButton);
        setSwitchState(this.motionOn, this.showMdButton);
        setSwitchState(this.privacyOn, this.privateButton);
    }

    @Override // com.garmetra.edilife.ipcam.page.MyFrameLayout
    public void onDataReceived(int connectionType, int cmd, byte[] data, int timestamp) {
        // Only the light-mode reply (id 49) reads this text.
        String decoded = new String(data, 0, timestamp);
        // Id 4 is the password change sent from the password dialog. The new value goes to the
        // database and AppState, and then the session is disconnected using a JSON body that holds
        // the device id. The waiting indicator is not hidden for this id.
        if (cmd == 4) {
            this.saveNewPassword();
            // The deviceConfig model stores the password in deviceConfig.basic; every other model
            // stores it in deviceState.basic.
            if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                AppState.deviceConfig.basic.password = this.confirmPassword;
            } else {
                AppState.deviceState.basic.password = this.confirmPassword;
            }
            String deviceIdJson = JsonUtils.toJson(new DeviceIdRequest(AppState.duid));
            this.lifeManager.disconnect(deviceIdJson);
        } else if (cmd == 3) {
            if (this.debugEnabled) {
                Log.e(this.tag, "SET DEVICE NAME SUCCESS");
            }
            this.hidePageWaiting();
            // The chained assignment sets both the page field and AppState.cameraName to the name
            // the device just accepted.
            this.ipcamName = AppState.cameraName = this.basicSettings.basic.name;
            this.nameButton.post(this::updateNameText);
            // Other models update only the first database row whose duid matches, through
            // updateDeviceInfo.
            if (!AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                DeviceInfo deviceInfo = this.updateDeviceInfo("strName", this.basicSettings.basic.name);
                AppState.databaseManager.updateDevice(deviceInfo);
            } else {
                // Every row with this duid is renamed. A row with deviceSubNo 0 or 1 gets the bare
                // name; any other row gets a suffix. For example, "Porch" on subNo 2 becomes
                // "Porch-2".
                List<DeviceInfo> devices = AppState.databaseManager.getDevices();
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).duid.equals(AppState.duid) && AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                        String title = devices.get(i).deviceSubNo == 0 || devices.get(i).deviceSubNo == 1 ? this.basicSettings.basic.name : this.basicSettings.basic.name + "-" + devices.get(i).deviceSubNo;
                        devices.get(i).name = title;
                        AppState.databaseManager.updateDevice(devices.get(i));
                    }
                }
            }
            // Reloads AppState.cameraName and the other cached fields from the rows just written.
            this.getDataBase();
        } else if (cmd == 5) {
            if (this.debugEnabled) {
                Log.e(this.tag, "SET IMAGE FLIP SUCCESS");
            }
            // Status 0 takes the success path in updateStatus, which commits the sent flip value
            // to AppState.
            this.updateStatus(5, 0);
        } else if (cmd == 6) {
            if (this.debugEnabled) {
                Log.e(this.tag, "SET NIGHT VISION SUCCESS");
            }
            this.updateStatus(6, 0);
        } else if (cmd == 7) {
            if (this.debugEnabled) {
                Log.e(this.tag, "SET MOTION DETECTION SUCCESS");
            }
            this.updateStatus(7, 0);
        } else if (cmd == 31) {
            if (this.debugEnabled) {
                Log.e(this.tag, "SET PRIVICY DATA SUCCESS");
            }
            this.updateStatus(31, 0);
        } else if (cmd == 49) {
            if (this.debugEnabled) {
                Log.e(this.tag, "SET LIGHT_MODE SUCCESS,str =\n" + decoded);
            }
            CmdResponse response = JsonUtils.parseCommand(decoded, CmdResponse.class);
            if (response == null) {
                return;
            }
            if (this.debugEnabled) {
                Log.e(this.tag, "Result Code = " + response.cmdResult);
            }
            if (response.cmdResult == 1) {
                this.updateStatus(49, 0);
            }
        }
        // Every id except the password change ends with the waiting indicator hidden. For id 3 it
        // was already hidden once above.
        if (cmd != 4) {
            this.hidePageWaiting();
        }
    }

    /**
     * Scans all database rows and copies the cached fields of each row whose duid matches into
     * AppState. When several rows match, the last one scanned wins each field that it sets.
     */
    public void getDataBase() {
        if (this.debugEnabled) {
            Log.e(this.tag, "get DB to DeviceInformation");
        }
        List<DeviceInfo> devices = AppState.databaseManager.getDevices();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).duid.equals(AppState.duid)) {
                // For these models a row supplies the name only when its deviceSubNo, as text,
                // equals AppState.deviceReport.subNo. The other fields are copied from any matching
                // row.
                if (AppState.modelName.contains("6220") || AppState.modelName.contains("6230") || AppState.modelName.contains("3210")) {
                    if (AppState.deviceReport.subNumber.equals("" + devices.get(i).deviceSubNo)) {
                        AppState.cameraName = devices.get(i).name;
                    }
                } else {
                    AppState.cameraName = devices.get(i).name;
                }
                AppState.duid = devices.get(i).duid;
                AppState.username = devices.get(i).username;
                AppState.password = devices.get(i).password;
                AppState.deviceMac = devices.get(i).mac;
                AppState.fwUpgradeVersion = devices.get(i).fwUpgradeVersion;
                AppState.lanIp = devices.get(i).lanIp;
                if (this.debugEnabled) {
                    Log.e(this.tag, "get Name from DB = " + AppState.username);
                    Log.e(this.tag, "get Pass from DB = ********");
                }
            }
        }
    }

    /**
     * Re-reads every page field from AppState and builds fresh config objects. Values written into
     * the old objects are therefore dropped on each call. Model-specific overrides come last and
     * replace the general values read just before them.
     */
    public void loadConfig() {
        if (appState == null) {
            return;
        }
        if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
            this.lightConfig = new AlightConfig();
            // The light-mode command carries the pair selectNumber copied from
            // AppState.deviceConfig.pair.
            this.lightConfig.pair.selectNumber = AppState.deviceConfig.pair.selectNumber;
            this.irConfig = new IrConfig();
            this.settingsPrivacyConfig = new app.settings.PrivacyConfig();
        } else {
            this.flipConfig = new AvFlipConfig();
            this.mdEventConfig = new MdEventConfig();
            this.pirConfig = new PirConfig();
            this.irControlConfig = new IrControlConfig();
            this.privacyConfig = new PrivacyConfig();
        }
        this.basicSettings = new BasicSettings();
        this.passwordConfig = new PasswordConfig();
        this.ipcamName = AppState.cameraName;
        this.ipcamId = AppState.deviceState.basic.mac;
        this.authToken = AppState.lanIp;
        this.hostName = AppState.username;
        this.nameMaxLength = 32;
        this.password = AppState.password;
        // Password length cap for this device, taken from deviceState. The 8-character minimum is
        // checked separately in the dialog.
        this.passwordMaxLength = AppState.deviceState.basic.passwordMaxLen;
        this.flipMode = AppState.deviceState.av.flip;
        this.model = AppState.modelName;
        // A device flag of 1 means on. isValueOne turns it into the boolean the switch icons use.
        this.nightVisionOn = this.isValueOne(AppState.deviceState.feature.irCtrl);
        this.motionOn = this.isValueOne(AppState.deviceState.events.mdEnable);
        this.privacyOn = this.isValueOne(AppState.deviceState.feature.privacyEnable);
        // For this model the motion switch reflects pirEnable instead of mdEnable, which matches
        // the click handler that sends pirConfig.
        if (this.model.equalsIgnoreCase("IC-6230DC")) {
            this.motionOn = this.isValueOne(AppState.deviceState.events.pirEnable);
        } else if (this.model.equals("IC-3210W")) {
            // The deviceConfig model reads light mode, night vision and privacy from deviceConfig
            // instead of deviceState.
            this.lightMode = AppState.deviceConfig.av.alight;
            this.nightVisionOn = this.isValueOne(AppState.deviceConfig.feature.irCtrl);
            this.privacyOn = this.isValueOne(AppState.deviceConfig.feature.privacyEnable);
        }
        if (this.debugEnabled) {
            Log.e(this.tag, "Setting page model=" + this.model);
        }
    }

    /**
     * Looks up the views from the inflated layout and registers this page as their click listener,
     * so every tap is handled by onClick, which switches on the view id. Visibility is applied
     * last because it needs the bound views.
     */
    public void initLayout() {
        if (this.debugEnabled) {
            Log.e(this.tag, "initLayout");
        }
        this.smartBridgeLayout = (LinearLayout) this.findViewById(R.id.ic_smart_bridge);
        this.layPir = (RelativeLayout) this.findViewById(R.id.ic_lay_pir);
        this.soundLayout = (RelativeLayout) this.findViewById(R.id.ic_layout_sound);
        this.pushLayout = (LinearLayout) this.findViewById(R.id.ic_layout_push);
        this.advanceLayout = (LinearLayout) this.findViewById(R.id.ic_layout_advance);
        this.privacyLayout = (LinearLayout) this.findViewById(R.id.ic_layout_privacy);
        this.nightVisionLayout = (RelativeLayout) this.findViewById(R.id.lay_night_vision);
        this.layFlip = (RelativeLayout) this.findViewById(R.id.lay_flip);
        this.layLightMode = (RelativeLayout) this.findViewById(R.id.lay_light_mode);
        this.layMotion = (RelativeLayout) this.findViewById(R.id.ic_layout_motion);
        this.showNightButton = (ImageButton) this.findViewById(R.id.ic_settings_show_night_button);
        this.showMdButton = (ImageButton) this.findViewById(R.id.ic_settings_show_md_button);
        this.privateButton = (ImageButton) this.findViewById(R.id.ic_settings_private_button);
        this.flipButton = (Button) this.findViewById(R.id.ic_flip);
        this.lightModeButton = (Button) this.findViewById(R.id.ic_light_mode);
        this.nameButton = (Button) this.findViewById(R.id.ic_edit_ipcam_name);
        this.passwordButton = (Button) this.findViewById(R.id.ic_edit_ipcam_passwd);
        this.idText = (TextView) this.findViewById(R.id.ic_edit_ipcam_id);
        this.usernameText = (TextView) this.findViewById(R.id.ic_edit_ipcam_username);
        this.motionText = (TextView) this.findViewById(R.id.ic_set_motion);
        this.smartBridgeLayout.setOnClickListener(this);
        this.layPir.setOnClickListener(this);
        this.soundLayout.setOnClickListener(this);
        this.pushLayout.setOnClickListener(this);
        this.advanceLayout.setOnClickListener(this);
        this.showNightButton.setOnClickListener(this);
        this.showMdButton.setOnClickListener(this);
        this.privateButton.setOnClickListener(this);
        this.flipButton.setOnClickListener(this);
        this.lightModeButton.setOnClickListener(this);
        this.nameButton.setOnClickListener(this);
        this.passwordButton.setOnClickListener(this);
        this.updateLayoutVisibility();
    }

    /**
     * The common rows are first reset to visible, so a later reloadPage can reapply the rules.
     * Each model group then returns, so only the first group that matches applies. The sound, PIR,
     * smart-bridge and light-mode rows are never reset here and keep any visibility set earlier.
     */
    private void updateLayoutVisibility() {
        this.nightVisionLayout.setVisibility(View.VISIBLE);
        this.layFlip.setVisibility(View.VISIBLE);
        this.layMotion.setVisibility(View.VISIBLE);
        this.privacyLayout.setVisibility(View.VISIBLE);
        this.pushLayout.setVisibility(View.VISIBLE);
        this.advanceLayout.setVisibility(View.VISIBLE);
        if (appState == null) {
            return;
        }
        if (this.model.equals("IC-7112W") || this.model.equals("IC-7113W") || this.model.contains("IC-9110W") || this.model.equals("IC-3140W") || this.model.equals("IC-3116W")) {
            this.privacyLayout.setVisibility(View.GONE);
            if (this.model.equals("IC-7113W") || this.model.equals("IC-3140W")) {
                this.soundLayout.setVisibility(View.VISIBLE);
            }
            if (this.model.equals("IC-3140W") || this.model.equals("IC-3116W")) {
                // When stream 1 runs at 1280x720, the motion switch is hidden and its label
                // greyed, and tapping the row shows an error. At any other resolution the switch
                // is shown again.
                if (AppState.stream1Settings.av.resolution1.equals("1280x720")) {
                    this.motionText.setTextColor(getResources().getColor(R.color.done_disabled_dark));
                    this.showMdButton.setVisibility(View.GONE);
                    // This listener stays attached after the resolution changes, which is why
                    // onDisabledMotionClick checks the resolution again before showing the error.
                    this.layMotion.setOnClickListener(view -> onDisabledMotionClick(view));
                    return;
                }
                this.motionText.setTextColor(getResources().getColor(R.color.color_black));
                this.showMdButton.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        if (this.model.equals("IC-5150W") || this.model.equals("IC-5160GC") || this.model.equals("IC-5170SC")) {
            this.soundLayout.setVisibility(View.VISIBLE);
            this.nightVisionLayout.setVisibility(View.GONE);
            this.privacyLayout.setVisibility(View.VISIBLE);
            // The smart-bridge row appears only on this model and only when the feature flag
            // smartbridgePlugin is 1.
            if (this.model.equalsIgnoreCase("IC-5170SC") && AppState.deviceState.feature.smartbridgePlugin == 1) {
                this.smartBridgeLayout.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        if (this.model.equals("IC-6220DC")) {
            this.layMotion.setVisibility(View.GONE);
            this.layPir.setVisibility(View.VISIBLE);
            this.privacyLayout.setVisibility(View.VISIBLE);
            this.layFlip.setVisibility(View.GONE);
            return;
        }
        if (this.model.equals("IC-6230DC")) {
            this.motionText.setText(R.string.ic_setting_camera_pir_enable);
            this.privacyLayout.setVisibility(View.VISIBLE);
            this.layFlip.setVisibility(View.GONE);
            return;
        }
        if (this.model.equals("IC-3210W")) {
            this.layFlip.setVisibility(View.GONE);
            this.layLightMode.setVisibility(View.VISIBLE);
            this.layMotion.setVisibility(View.GONE);
            this.privacyLayout.setVisibility(View.VISIBLE);
            this.soundLayout.setVisibility(View.VISIBLE);
            // Users whose pairing role is not 1 see the name button greyed out. onClick also
            // ignores their name taps on this model.
            if (AppState.pairConfig.account.role != 1) {
                this.nameButton.setBackgroundColor(getResources().getColor(R.color.done_disabled_dark));
            }
        }
    }

    private void onDisabledMotionClick(View view) {
        // Shows the error only when stream 1 is still at 1280x720, so a stale listener stays
        // silent after the resolution changes.
        if (AppState.stream1Settings.av.resolution1.equals("1280x720")) {
            this.showError(getResources().getString(R.string.ic_3140_720p_disable_MD));
        }
    }

    /**
     * Changes the first database row whose duid matches and returns it. Nothing is saved here, so
     * callers must pass the result to updateDevice. A key other than "strName" or "strPassword"
     * returns the row unchanged, and null is returned when no row matches.
     */
    public DeviceInfo updateDeviceInfo(String key, String value) {
        List<DeviceInfo> deviceList = AppState.databaseManager.getDevices();
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).duid.equals(AppState.duid)) {
                if (key.equals("strName")) {
                    deviceList.get(i).name = value;
                } else if (key.equals("strPassword")) {
                    deviceList.get(i).password = value;
                }
                return deviceList.get(i);
            }
        }
        return null;
    }

    private void updateNameText() {
        this.nameButton.setText(this.basicSettings.basic.name);
    }

    /**
     * Shows confirmPassword on the password button, writes it to the database, and reloads
     * AppState from the database. The deviceConfig model updates every row with this duid
     * (ignoring case); the others update one row.
     */
    public void saveNewPassword() {
        if (this.debugEnabled) {
            Log.e(this.tag, "update new password to DB");
        }
        this.post(this::updatePasswordText);
        if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
            List<DeviceInfo> deviceList = AppState.databaseManager.getDevices();
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).duid.equalsIgnoreCase(AppState.duid)) {
                    deviceList.get(i).password = this.confirmPassword;
                    AppState.databaseManager.updateDevice(deviceList.get(i));
                }
            }
        } else {
            DeviceInfo deviceInfo = this.updateDeviceInfo("strPassword", this.confirmPassword);
            AppState.databaseManager.updateDevice(deviceInfo);
        }
        // Refreshes AppState so AppState.password is read back from the updated row.
        this.getDataBase();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Taps on the three switches flip the local flag and icon at once, and AppState changes
        // only when updateStatus gets a success. The row taps open other pages, and the name,
        // password and light-mode taps open dialogs.
        switch (view.getId()) {
            case R.id.ic_light_mode:
                this.showLightModeDialog(view);
                break;
            case R.id.ic_settings_show_night_button:
                view.setEnabled(false);
                // The assignment inside the call flips nightVisionOn and passes the new value, so
                // the icon shows the requested state before the reply.
                this.setSwitchState(this.nightVisionOn = !this.nightVisionOn, view);
                this.showWaitingByType(1);
                if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    // Sends 1 for on and 0 for off. The class used depends on the model family,
                    // because only that family's config object exists.
                    this.irConfig.feature.irCtrl = this.nightVisionOn ? 1 : 0;
                    this.sendCustomCommand("set", this.irConfig, 6);
                } else {
                    this.irControlConfig.feature.irCtrl = this.nightVisionOn ? 1 : 0;
                    this.sendCustomCommand("set", this.irControlConfig, 6);
                }
                view.setEnabled(true);
                break;
            case R.id.ic_settings_show_md_button:
                view.setEnabled(false);
                this.setSwitchState(this.motionOn = !this.motionOn, view);
                this.showWaitingByType(1);
                if (this.model.equalsIgnoreCase("IC-6230DC")) {
                    // For this model the motion switch drives pirEnable; every other model sets
                    // mdEnable. Both use command id 7.
                    this.pirConfig.events.pirEnable = this.boolToInt(this.motionOn);
                    this.sendCustomCommand("set", this.pirConfig, 7);
                } else {
                    this.mdEventConfig.events.mdEnable = this.boolToInt(this.motionOn);
                    this.sendCustomCommand("set", this.mdEventConfig, 7);
                }
                view.setEnabled(true);
                break;
            case R.id.ic_settings_private_button:
                view.setEnabled(false);
                this.setSwitchState(this.privacyOn = !this.privacyOn, view);
                this.showWaitingByType(1);
                if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    this.settingsPrivacyConfig.feature.privacyEnable = this.boolToInt(this.privacyOn);
                    this.sendCustomCommand("set", this.settingsPrivacyConfig, 31);
                } else {
                    this.privacyConfig.feature.privacyEnable = this.boolToInt(this.privacyOn);
                    this.sendCustomCommand("set", this.privacyConfig, 31);
                }
                view.setEnabled(true);
                break;
            case R.id.ic_smart_bridge:
                // Each row only requests another page by its numeric page action; the page itself
                // handles its own settings.
                MyFrameLayout.setNextPageAction(getContext(), 17);
                break;
            case R.id.ic_lay_pir:
                MyFrameLayout.setNextPageAction(getContext(), 16);
                break;
            case R.id.ic_layout_sound:
                MyFrameLayout.setNextPageAction(getContext(), 2);
                break;
            case R.id.ic_layout_push:
                MyFrameLayout.setNextPageAction(getContext(), 3);
                break;
            case R.id.ic_layout_advance:
                MyFrameLayout.setNextPageAction(getContext(), 5);
                break;
            case R.id.ic_edit_ipcam_name:
                // On the deviceConfig model, only pairing role 1 may rename the camera. Other
                // roles get no dialog.
                if (AppState.modelName.equalsIgnoreCase("IC-3210W") && AppState.pairConfig.account.role != 1) {
                    return;
                }
                // Stays disabled until the dialog's cancel listener runs. Both the cancel button
                // and a successful confirm call dialog.cancel, so the button is re-enabled on
                // either path.
                this.nameButton.setEnabled(false);
                this.nameDialog = new WheelPickerDialog(this.getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
                this.dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.ic_own_dialog_change_name, null);
                // The error field is reused here to show the naming hint.
                this.dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
                ((TextView) this.dialogView.findViewById(R.id.ic_settings_password_error)).setText(R.string.m_name_type);
                this.nameDialog.setCancelable(true);
                this.nameDialog.setCanceledOnTouchOutside(true);
                this.nameDialog.setContentView(this.dialogView);
                this.nameDialog.setOnCancelListener(dialog -> onNameDialogCancel(dialog));
                this.nameDialog.setOnShowListener(dialog -> onNameDialogShow(dialog));
                this.nameDialog.show();
                break;
            case R.id.ic_edit_ipcam_passwd:
                this.passwordButton.setEnabled(false);
                this.passwordDialog = new WheelPickerDialog(this.getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
                this.dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.ic_own_dialog_change_pw, null);
                this.passwordDialog.setCancelable(true);
                this.passwordDialog.setCanceledOnTouchOutside(true);
                this.passwordDialog.setContentView(this.dialogView);
                this.passwordDialog.setOnCancelListener(dialog -> onPasswordDialogCancel(dialog));
                // The anonymous listener keeps the show-password flag for this dialog only. Each
                // tap on the password button builds a new dialog with the flag off.
                this.passwordDialog.setOnShowListener(new DialogInterface.OnShowListener(){
                    private boolean showPassword = false;

                    @Override // android.content.DialogInterface.OnShowListener
                    public void onShow(DialogInterface dialog) {
                        ((EditText) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_new_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                        ((EditText) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_cnew_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                        // Caps each field at the device's passwordMaxLength when the dialog opens.
                        IpcamSetting.this.setMaxLenth((EditText) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_new_password), IpcamSetting.this.passwordMaxLength);
                        IpcamSetting.this.setMaxLenth((EditText) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_cnew_password), IpcamSetting.this.passwordMaxLength);
                        ((Button) IpcamSetting.this.dialogView.findViewById(R.id.ic_done)).setOnClickListener(view -> onPasswordConfirm(dialog, view));
                        ((Button) IpcamSetting.this.dialogView.findViewById(R.id.ic_cancel)).setOnClickListener(view -> this.onPasswordCancel(view));
                        ImageButton showPasswordSwitch = (ImageButton) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_dialog_show_pw_button);
                        showPasswordSwitch.setOnClickListener(view -> onToggleVisibility(showPasswordSwitch, view));
                    }

                    // The checks run in order and stop at the first failure, leaving the dialog
                    // open with a message. For example, "abc" twice passes the match and empty
                    // checks but fails the 8-character minimum; "abcdefgh" against "abcdefgx"
                    // fails the match check. Only input that passes every check is sent, as id 4.
                    private void onPasswordConfirm(DialogInterface dialog, View view) {
                        IpcamSetting.this.newPassword = ((EditText) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_new_password)).getText().toString();
                        IpcamSetting.this.confirmPassword = ((EditText) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_cnew_password)).getText().toString();
                        if (IpcamSetting.this.newPassword == null || IpcamSetting.this.confirmPassword == null) {
                            ((TextView) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_password_error)).setText(R.string.sp_add_plug_no_password);
                            IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
                            return;
                        }
                        if (!IpcamSetting.this.newPassword.equals(IpcamSetting.this.confirmPassword)) {
                            ((TextView) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_password_error)).setText(R.string.m_incorrect_password);
                            IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
                            return;
                        }
                        if (IpcamSetting.this.newPassword.length() < 1 || IpcamSetting.this.confirmPassword.length() < 1) {
                            ((TextView) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_password_error)).setText(R.string.sp_add_plug_no_password);
                            IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
                            return;
                        }
                        if (IpcamSetting.this.newPassword != null && IpcamSetting.this.confirmPassword != null) {
                            if (IpcamSetting.this.newPassword.length() < 8) {
                                ((TextView) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_password_error)).setText(R.string.m_err_password_len);
                                IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(View.VISIBLE);
                                return;
                            }
                            // The top-bar buttons stay disabled while the password change is
                            // pending. updatePage re-enables the left one.
                            IpcamSetting.this.mainFrame.leftButton.setEnabled(false);
                            IpcamSetting.this.mainFrame.rightButton.setEnabled(false);
                            // confirmPassword is also the value that onDataReceived and
                            // saveNewPassword store after the device accepts it.
                            IpcamSetting.this.passwordConfig.setPassword(IpcamSetting.this.confirmPassword);
                            IpcamSetting.this.showWaitingByType(1);
                            IpcamSetting.this.sendCustomCommand("set", IpcamSetting.this.passwordConfig, 4);
                            // cancel also fires the dialog's cancel listener, which re-enables the
                            // password button.
                            dialog.cancel();
                        }
                    }

                    private void onPasswordCancel(View view) {
                        IpcamSetting.this.passwordDialog.cancel();
                    }

                    // HideReturnsTransformationMethod shows plain text and
                    // PasswordTransformationMethod masks it. Changing the method moves the cursor,
                    // so each field's cursor is put back at the end of its text.
                    private void onToggleVisibility(ImageButton imageButton, View view) {
                        EditText cPasswordEdit;
                        this.showPassword = !this.showPassword;
                        EditText passwordEdit = (EditText) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_new_password);
                        {
                            cPasswordEdit = (EditText) IpcamSetting.this.dialogView.findViewById(R.id.ic_settings_cnew_password);
                        }
                        if (this.showPassword) {
                            imageButton.setImageResource(R.drawable.m_on);
                            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            cPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            imageButton.setImageResource(R.drawable.m_off);
                            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            cPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        CharSequence newPassText = passwordEdit.getText().toString();
                        if (newPassText != null) {
                            passwordEdit.setSelection(newPassText.length());
                        }
                        CharSequence confirmPassText = cPasswordEdit.getText().toString();
                        if (confirmPassText != null) {
                            cPasswordEdit.setSelection(confirmPassText.length());
                        }
                    }
                });
                this.passwordDialog.show();
                break;
            case R.id.ic_flip:
                // The label changes at once. The value 3 is sent for 180° and 0 for 0°, and on
                // success updateStatus stores it in AppState.deviceState.
                if (this.flipMode == 0) {
                    this.flipButton.setText("180°");
                    this.flipConfig.av.flip = 3;
                    // flipMode does not change here. After a success, updateStatus runs
                    // loadConfig, which reads flipMode back from deviceState, so the next tap goes
                    // the other way.
                    this.sendFlipConfig();
                } else {
                    this.flipButton.setText("0°");
                    this.flipConfig.av.flip = 0;
                    this.sendFlipConfig();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the waiting indicator and sends flipConfig as id 5. The reply arrives in
     * onDataReceived.
     */
    private void sendFlipConfig() {
        this.showWaitingByType(1);
        this.sendCustomCommand("set", this.flipConfig, 5);
    }

    /**
     * Shows the current name and limits the new name to nameMaxLength (32) characters, using only
     * the characters in AppLog.nameChars.
     */
    private void onNameDialogShow(DialogInterface dialog) {
        ((TextView) this.dialogView.findViewById(R.id.ic_settings_old_name)).setText(this.ipcamName);
        ((EditText) this.dialogView.findViewById(R.id.ic_settings_new_name)).setFilters(new InputFilter[]{new CharFilter.Builder().setMaxLength(this.nameMaxLength).setType(InputFilterType.CUSTOM).setAllowedChars(AppLog.nameChars).build()});
        ((Button) this.dialogView.findViewById(R.id.ic_done)).setOnClickListener(view -> onNameConfirm(dialog, view));
        ((Button) this.dialogView.findViewById(R.id.ic_cancel)).setOnClickListener(view -> IpcamSetting.onDialogCancel(dialog, view));
    }

    private static void onDialogCancel(DialogInterface dialog, View view) {
        dialog.cancel();
    }

    /**
     * An empty name sets the empty-name message and leaves the dialog open. Otherwise the name
     * goes into basicSettings and is sent as id 3, and cancelling the dialog re-enables the name
     * button.
     */
    private void onNameConfirm(DialogInterface dialog, View view) {
        String newName = ((EditText) this.dialogView.findViewById(R.id.ic_settings_new_name)).getText().toString();
        if (newName == null) {
            ((TextView) this.dialogView.findViewById(R.id.ic_settings_password_error)).setText(R.string.m_device_name_empty);
            return;
        }
        if (newName.length() < 1) {
            ((TextView) this.dialogView.findViewById(R.id.ic_settings_password_error)).setText(R.string.m_device_name_empty);
        } else {
            this.showWaitingByType(1);
            this.basicSettings.basic.name = newName;
            this.sendCustomCommand("set", this.basicSettings, 3);
            dialog.cancel();
        }
    }

    private void onNameDialogCancel(DialogInterface dialog) {
        this.nameButton.setEnabled(true);
    }

    private void onPasswordDialogCancel(DialogInterface dialog) {
        this.passwordButton.setEnabled(true);
    }

    /**
     * Reuses the flip dialog layout with its two buttons relabelled. ic_flip0 selects light mode 1
     * (alight 1) and ic_flip180 selects mode 2 (alight 2). Each choice updates the label at once
     * and is sent as id 49.
     */
    private void showLightModeDialog(View view) {
        WheelPickerDialog dialog = new WheelPickerDialog(this.getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
        this.dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.ic_own_dialog_flip, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(this.dialogView);
        // Cancelling re-enables the view that opened the dialog.
        dialog.setOnCancelListener(dialogInterface -> {
            IpcamSetting.enableViewOnCancel(view, dialogInterface);
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override // android.content.DialogInterface.OnShowListener
            public void onShow(DialogInterface dialog) {
                Button onBtn = (Button)IpcamSetting.this.dialogView.findViewById(R.id.ic_flip0);
                Button offBtn = (Button)IpcamSetting.this.dialogView.findViewById(R.id.ic_flip180);
                onBtn.setText(R.string.ic_light_mode_1);
                offBtn.setText(R.string.ic_light_mode_2);
                onBtn.setOnClickListener(view -> this.onLightModeOneClick(dialog, view));
                offBtn.setOnClickListener(view -> this.onLightModeTwoClick(dialog, view));
            }

            private void onLightModeOneClick(DialogInterface dialog, View view) {
                IpcamSetting.this.lightModeButton.setText(IpcamSetting.this.getResources().getString(R.string.ic_light_mode_1));
                IpcamSetting.this.lightConfig.av.alight = 1;
                this.applyLightMode();
                dialog.cancel();
            }

            private void applyLightMode() {
                IpcamSetting.this.showWaitingByType(1);
                IpcamSetting.this.sendCustomCommand("set", IpcamSetting.this.lightConfig, 49);
            }

            private void onLightModeTwoClick(DialogInterface dialog, View view) {
                IpcamSetting.this.lightModeButton.setText(IpcamSetting.this.getResources().getString(R.string.ic_light_mode_2));
                IpcamSetting.this.lightConfig.av.alight = 2;
                this.applyLightMode();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private static void enableViewOnCancel(View v, DialogInterface d) {
        v.setEnabled(true);
    }

    /**
     * Re-reads AppState, queues new labels and reapplies the model's row visibility, in the same
     * order as at construction.
     */
    public void reloadPage() {
        this.loadConfig();
        this.scheduleViewUpdate();
        this.updateLayoutVisibility();
    }

    private void updatePasswordText() {
        this.passwordButton.setText(this.confirmPassword);
    }

    @Override // com.garmetra.edilife.ipcam.page.MyFrameLayout
    public void onPageLeave() {
        if (this.debugEnabled) {
            Log.e(this.tag, "SettingPage back to LivePage, live_state = " + AppState.liveState);
        }
        this.mainFrame.leftButton.setEnabled(false);
        AppLog.returnFromSetting = true;
        AppLog.inSettingPage = false;
        this.mainFrame.activity.setPageState(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        this.setAction(this.getContext(), "action.back");
        AppLog.currentPage = -1;
        // When AppState.liveState is 2, the device is reconnected with the cached credentials.
        // Otherwise the existing connection is resumed according to the model. Either way the
        // count ends at 1.
        if (AppState.liveState == 2) {
            AppState.liveState = 1;
            if (this.mainFrame.pageFlipper.getCurrentView().getClass() == LiveView.class) {
                ((LiveView)this.mainFrame.pageFlipper.getCurrentView()).updateConnectState();
            }
            this.mainFrame.connectDevice(this.lifeManager, AppState.duid, "CAMVENDOR", "www.camcloud.example", AppState.deviceMac, AppState.username, AppState.password);
        } else {
            AppState.liveState = 1;
            // These three models resume through a device command instead of RTSP. The deviceConfig
            // model asks for the online config as id 50, creating it first if needed; the other
            // two send pairConfig as id 40.
            if (AppState.modelName.equalsIgnoreCase("IC-6220DC") || AppState.modelName.equalsIgnoreCase("IC-6230DC") || AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    if (AppState.onlineConfig == null) {
                        AppState.onlineConfig = new OnlineConfig();
                    }
                    this.sendCustomCommand("get", AppState.onlineConfig, 50);
                } else {
                    this.sendCustomCommand("do", AppState.pairConfig, 40);
                }
            } else if (AppState.avSettings == null || AppState.avSettings.av.rtspPath1.equals("")) {
                this.sendCustomCommand("get", AppState.avSettings, 12);
            } else {
                this.mainFrame.startRtsp(appState);
            }
        }
    }

    /**
     * With status 0, copies the value last sent for cmd from its config object into AppState. In
     * every case it then reloads the fields and queues new labels. For example, a successful flip
     * with av.flip 3 stores 3 in deviceState, loadConfig sets flipMode to 3, and the label reads
     * "180°".
     */
    public void updateStatus(int cmd, int status) {
        if (this.debugEnabled) {
            Log.e(this.tag, "updateStatus, customID=" + cmd + ",nReturn=" + status);
        }
        if (status == 0) {
            if (cmd == 5) {
                AppState.deviceState.av.flip = this.flipConfig.av.flip;
            } else if (cmd == 6) {
                if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    AppState.deviceConfig.feature.irCtrl = this.irConfig.feature.irCtrl;
                } else {
                    AppState.deviceState.feature.irCtrl = this.irControlConfig.feature.irCtrl;
                }
            } else if (cmd == 7) {
                // Both values are copied for id 7. The config object that the tap did not fill is
                // the fresh one from the last loadConfig.
                AppState.deviceState.events.mdEnable = this.mdEventConfig.events.mdEnable;
                AppState.deviceState.events.pirEnable = this.pirConfig.events.pirEnable;
            } else if (cmd == 31) {
                if (AppState.modelName.equalsIgnoreCase("IC-3210W")) {
                    AppState.deviceConfig.feature.privacyEnable = this.settingsPrivacyConfig.feature.privacyEnable;
                } else {
                    AppState.deviceState.feature.privacyEnable = this.privacyConfig.feature.privacyEnable;
                }
            } else if (cmd == 49) {
                AppState.deviceConfig.av.alight = this.lightConfig.av.alight;
            }
        } else if (cmd == 5) {
            // the flip request failed, show the previous orientation again
            if (this.flipConfig.av.flip == 0) {
                this.flipButton.setText("180°");
            } else {
                this.flipButton.setText("0°");
            }
        }
        this.loadConfig();
        this.scheduleViewUpdate();
    }

    @Override // com.garmetra.edilife.ipcam.page.MyFrameLayout
    public void loadData() {
        // If a command retry is pending, it is resent. Otherwise a refresh requested by onSave
        // reloads the page once, and the flag is cleared first.
        Log.e(this.tag, "retryCMD, isClickRefresh = " + this.isClickRefresh + ", b_isRetryCGI = " + AppLog.retryCgi);
        if (AppLog.retryCgi) {
            this.sendCustomCgi();
        } else if (this.isClickRefresh) {
            this.isClickRefresh = false;
            this.reloadPage();
        }
    }

    @Override // com.garmetra.edilife.ipcam.page.MyFrameLayout
    public void setBtnStyle(int mode) {
        Log.e(this.tag, "setBtnStyle");
        // The left button gets the back icon and the right button the refresh icon. The boolean
        // passed differs between the two.
        this.styleButton(this.mainFrame.leftButton, R.drawable.m_back, 0, false);
        this.styleButton(this.mainFrame.rightButton, R.drawable.m_top_refresh, 0, true);
    }

    @Override // com.garmetra.edilife.ipcam.page.MyFrameLayout
    public void setTitle() {
        Log.e(this.tag, "setTitle");
        this.mainFrame.titleText.setText(R.string.sp_title_plugsettings);
    }

    @Override // com.garmetra.edilife.ipcam.page.MyFrameLayout
    public void onSave() {
        // Marks a pending refresh for the next loadData, reconnects with the cached duid, MAC and
        // credentials, and shows waiting type 2.
        this.isClickRefresh = true;
        this.mainFrame.connectDevice(this.lifeManager, AppState.duid, "CAMVENDOR", "www.camcloud.example", AppState.deviceMac, AppState.username, AppState.password);
        this.showWaitingByType(2);
    }

    @Override // com.garmetra.edilife.ipcam.page.MyFrameLayout
    public void updatePage() {
        // Re-enables the back button, which onPageLeave and the password change disable, and
        // records this page's index by its class name.
        this.mainFrame.leftButton.setEnabled(true);
        AppLog.currentPage = this.getPageIndex(this.getClass().getSimpleName());
    }
}
