/*
 * Runs one device request at a time through pendingAction. A tap or a confirmed dialog stores the
 * action, shows the waiting view and sends the request, and onDataReceived clears the action
 * before acting on the reply. A pending action survives a reconnect, because loadData and
 * MainFrame's login both call applyPendingAction again, and AppLog.advancePending mirrors whether
 * a request is in flight. A firmware check can lead to an upgrade prompt. A successful upgrade,
 * reboot or reset broadcasts action.show.device. The other rows only switch pages through
 * setNextPageAction.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import app.device.model.JsonUtils;
import app.device.store.DeviceInfo;
import app.model.AppLog;
import app.model.AppState;
import app.model2.FirmwareSettings;
import app.model2.RebootConfig;
import app.model2.ResetSettings;
import app.model2.UpgradeSettings;

/**
 * Page 5, from the settings page: firmware version and upgrade, reboot, reset, and the entries to
 * the pages that return here (date/time, geofence, mail, USB schedule, sensors, cloud storage,
 * share). Every device request of this page is custom command 51. A reboot, reset or upgrade ends
 * the visit: MainActivity gets 98, 97 or 99.
 */
public class AdvancePage extends MyFrameLayout implements View.OnClickListener {

    /**
     * The values of pendingAction; 0 means none, and applyPendingAction then has nothing to send.
     */
    private static final int CHECK = 1, UPGRADE = 2, REBOOT = 3, RESET = 4;

    /**
     * Each constructor call overwrites it, so it points at the newest page until clearInstance
     * drops it.
     */
    private static AdvancePage instance;

    private MainFrame mainFrame;
    private LifeManager lifeManager;
    private TextView versionText;
    // The request in flight; it is sent again after a reconnect (applyPendingAction).
    private int pendingAction = 0;

    public AdvancePage(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        this.lifeManager = lifeManager;
        instance = this;
        LayoutInflater.from(getContext()).inflate(R.layout.ic_advance_page, this, true);
        versionText = findViewById(R.id.ic_advance_fw_version);
        // Every row listens here, including the sensor rows that are hidden below on other models.
        int[] rows = {R.id.ic_advance_check_fw, R.id.ic_advance_date, R.id.ic_advance_geofence, R.id.ic_advance_email,
                R.id.ic_advance_usb, R.id.ic_advance_envir, R.id.ic_advance_envir_history, R.id.ic_advance_cloud,
                R.id.ic_advance_share, R.id.ic_advance_reboot, R.id.ic_advance_reset};
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }
        // The USB power schedule and the temperature/humidity sensor belong to the sensor camera.
        boolean sensorCamera = AppState.modelName.equalsIgnoreCase("IC-5170SC");
        // The model name is matched ignoring case. A hidden row cannot be tapped, so other models
        // never reach pages 9, 12 or 13.
        setViewVisible(sensorCamera, findViewById(R.id.ic_advance_usb));
        setViewVisible(sensorCamera, findViewById(R.id.ic_advance_envir));
        setViewVisible(sensorCamera, findViewById(R.id.ic_advance_envir_history));
        showVersion();
    }

    public static void clearInstance() {
        instance = null;
    }

    private void showVersion() {
        // Shows the label, a space and the running version. When a check found an upgrade, the
        // offered version follows in brackets: running V1 with V2 offered gives label V1 (V2).
        String version = getResources().getString(R.string.fw_version) + " " + AppState.deviceState.basic.fwVersion;
        // Null until this visit's first check, because HomeActivity clears it on creation.
        if (AppState.firmwareSettings != null && AppState.firmwareSettings.status.upgradeStatus == 1) {
            version += " (" + AppState.firmwareSettings.status.fwVersion + ")";
        }
        versionText.setText(version);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ic_advance_check_fw) {
            // A check needs no confirmation; upgrade, reboot and reset all go through a yes/no
            // dialog first.
            request(CHECK);
        } else if (id == R.id.ic_advance_reboot) {
            confirm(R.string.ic_setting_reboot, R.string.ic_setting_reboot_dialog, REBOOT);
        } else if (id == R.id.ic_advance_reset) {
            confirm(R.string.settings_reset, R.string.settings_reset_dialog, RESET);
        } else if (id == R.id.ic_advance_date) {
            // Page numbers passed to setNextPageAction: 6 date, 7 geofence, 8 mail, 9 USB, 12
            // sensor, 13 sensor history, 14 cloud, 21 share.
            setNextPageAction(getContext(), 6);
        } else if (id == R.id.ic_advance_geofence) {
            setNextPageAction(getContext(), 7);
        } else if (id == R.id.ic_advance_email) {
            setNextPageAction(getContext(), 8);
        } else if (id == R.id.ic_advance_usb) {
            setNextPageAction(getContext(), 9);
        } else if (id == R.id.ic_advance_envir) {
            setNextPageAction(getContext(), 12);
        } else if (id == R.id.ic_advance_envir_history) {
            setNextPageAction(getContext(), 13);
        } else if (id == R.id.ic_advance_cloud) {
            setNextPageAction(getContext(), 14);
        } else if (id == R.id.ic_advance_share) {
            setNextPageAction(getContext(), 21);
        }
    }

    /**
     * The negative button has no listener, so choosing no only closes the dialog and nothing is
     * sent.
     */
    private void confirm(int title, int message, int action) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.m_yes, (dialog, which) -> request(action))
                .setNegativeButton(R.string.m_no, null)
                .show();
    }

    private void request(int action) {
        // Replaces any earlier pending action, since only one is tracked.
        pendingAction = action;
        AppLog.advancePending = true;
        showWaitingByType(1);
        applyPendingAction();
    }

    /**
     * Sends the pending request; after a failed one MainFrame reconnects and calls this again on
     * login.
     */
    public void applyPendingAction() {
        switch (pendingAction) {
            case CHECK:
                // Replaces any earlier check's result before the get is sent.
                AppState.firmwareSettings = new FirmwareSettings();
                sendCustomCommand("get", AppState.firmwareSettings, 51);
                break;
            case UPGRADE:
                sendCustomCommand("do", new UpgradeSettings(), 51);
                break;
            case REBOOT:
                sendCustomCommand("do", new RebootConfig(), 51);
                break;
            case RESET:
                sendCustomCommand("do", new ResetSettings(), 51);
                break;
            // Nothing is pending, as on a plain page load, so this only clears the flag and the
            // waiting view.
            default:
                AppLog.advancePending = false;
                hidePageWaiting();
                break;
        }
    }

    @Override
    public void onDataReceived(int job, int customId, byte[] data, int size) {
        // Only custom id 51 belongs to this page; other replies leave pendingAction untouched.
        if (customId != 51) return;
        // Decoded with the platform's default charset, over only the first size bytes.
        String reply = new String(data, 0, size);
        // The action is taken and cleared before parsing, so a failed parse still ends the request
        // and a reconnect does not send it again.
        int action = pendingAction;
        pendingAction = 0;
        AppLog.advancePending = false;
        hidePageWaiting();
        if (action == CHECK) {
            FirmwareSettings firmware = JsonUtils.parseCommand(reply, FirmwareSettings.class);
            if (firmware == null) {
                showError(getResources().getString(R.string.setting_check_latest_fw_fail));
                return;
            }
            AppState.firmwareSettings = firmware;
            post(this::showVersion);
            // upgrade.status 1: a newer firmware is waiting on the device's server.
            if (firmware.status.upgradeStatus == 1) {
                // Confirming here runs request(UPGRADE), the same path the other actions take.
                post(() -> confirm(R.string.m_fw_upgrade_title, R.string.m_fw_upgrade_msg, UPGRADE));
            } else {
                showError(getResources().getString(R.string.setting_already_update_latest_fw));
            }
        } else if (JsonUtils.parseResult(reply) != 1) {
            // Only a parsed result of 1 counts as done. An upgrade failure gets its own message,
            // while reboot and reset share the generic one.
            showError(getResources().getString(action == UPGRADE ? R.string.setting_download_latest_fw_fail : R.string.str_setting_fail));
        } else if (action == UPGRADE) {
            backToDeviceList(99);
        } else if (action == REBOOT) {
            backToDeviceList(98);
        } else if (action == RESET) {
            // The camera is back to admin/1234: it is taken off this phone and its push.
            DeviceInfo device = mainFrame.getDataBase();
            // getDataBase can return null; then only the push unregister and the return happen.
            if (device != null) {
                AppState.databaseManager.deleteDevice(device);
            }
            // registerDevice sends 9020, the unregister
            mainFrame.getEpns().registerDevice(AppState.duid, AppState.username, AppState.password);
            backToDeviceList(97);
        }
    }

    /**
     * HomeActivity finishes with the code as its result.
     */
    private void backToDeviceList(int result) {
        AppState.returningToDeviceList = true;
        Intent intent = new Intent("action.show.device");
        // HomeActivity reads this with RESULT_OK as the default, so a broadcast without RESULT
        // finishes as a normal close.
        intent.putExtra("RESULT", result);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void setBtnStyle(int mode) {
        // Only the back button is shown; the right and edit buttons are hidden on this page.
        styleButton(mainFrame.leftButton, R.drawable.m_back, VISIBLE, true);
        mainFrame.rightButton.setVisibility(GONE);
        mainFrame.editButton.setVisibility(GONE);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.setting_advance);
    }

    @Override
    public void onSave() {
    }

    @Override
    public void loadData() {
        // With nothing pending, this only clears the flag and the waiting view.
        applyPendingAction();
    }

    @Override
    public void updatePage() {
        // Records this page as the current one, looked up by its class name.
        AppLog.currentPage = getPageIndex(getClass().getSimpleName());
        post(this::showVersion);
    }

    @Override
    public void onPageLeave() {
        AppLog.advancePending = false;
        // Leaving forgets the pending request, so a later reconnect sends nothing for it.
        pendingAction = 0;
        setAction(getContext(), "action.back");
    }
}
