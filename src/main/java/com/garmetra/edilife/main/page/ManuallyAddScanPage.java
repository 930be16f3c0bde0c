/*
 * A camera page that scans a code, turns its contents into a DeviceInfo, and on success saves the
 * device and starts a connection through LifeManager. handleResult releases the camera and hands
 * the contents to analyseScanResult. That method parses the JSON directly or after decrypting it
 * with DatabaseManager, then checks the vendor, the presence of a timestamp, duplicates and a
 * one-day age window. Rejections show a toast and call the AddDeviceViewModel's onScanFinished,
 * and connectDevice calls it as well. Two flags control the camera: cameraReleased decides whether
 * releaseCamera has anything to stop, and the static loadFromFile, set by getPicFromGallery,
 * decides whether resumeScanning restarts the camera.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.sdk.LifeManager;

import app.device.model.DeviceInfo;
import app.device.model.DeviceRule;
import app.device.model.DeviceState2;
import app.device.model.JsonUtils;
import app.device.model.LoginRequest;
import app.model.AppLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ManuallyAddScanPage extends FrameLayout implements ZBarScannerView.ResultHandler {
    private final String tag = "ManuallyAddScanPage";
    private DeviceInfo deviceInfo;
    private ZBarScannerView scannerView;
    private FrameLayout cameraContainer;
    private Context context;
    private AddDeviceViewModel scanCallback;
    private LifeManager lifeManager;
    /**
     * Created lazily by analyseScanResult, and isAlreadyAdded and connectDevice need it to be set.
     */
    private DatabaseManager databaseManager = null;
    private boolean debugMode = false;
    public String lastContents = "";
    public boolean active = false;
    private boolean cameraReady = true;
    /**
     * True once releaseCamera has run, so further calls do nothing until resumeScanning clears it.
     */
    private boolean cameraReleased = false;
    /**
     * A viewfinder with a non-square frame, a white border and no dimming mask around it.
     */
    private static class CustomViewFinderView extends ViewFinderView {
        public CustomViewFinderView(Context context) {
            super(context);

            setSquareViewFinder(false);

            setBorderColor(Color.WHITE);
            setBorderAlpha(50.0f);

            setMaskColor(Color.TRANSPARENT);
        }
    }

    public ManuallyAddScanPage(Context context, AddDeviceViewModel scanCallback) {
        super(context);
        this.scanCallback = scanCallback;
        this.context = context;
        lifeManager = LifeManager.getInstance();


        // The layout is inflated before initControls runs, because initControls looks up the
        // cameraPreview container inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.m_manually_add_scan_page, this, true);

        initControls();
    }

    /**
     * Saves the device and fires the callback before connecting, so the callback has already run
     * when the connect starts. If saveDevice skips a device that has no model, the connect still
     * runs.
     */
    private void connectDevice(DeviceInfo deviceInfo) {
        saveDevice(databaseManager, deviceInfo);
        notifyCallback();

        String duid = deviceInfo.devId;
        String mac = deviceInfo.mac;
        String password = deviceInfo.password;

        // Combines the scanned devId, MAC and password with fixed vendor, host and user values and
        // the number 6. The result is sent to LifeManager as JSON.
        DeviceRule deviceRule = new DeviceRule(
                duid,
                "EXAMPLEVENDOR",
                "www.service.example",
                mac,
                "admin",
                password, 6);
        String rule = JsonUtils.toJson(deviceRule);

        lifeManager.connect(rule);
    }



    private void notifyCallback() {
        scanCallback.onScanFinished();
    }

    /**
     * Compares devId exactly (case-sensitive) with each stored duid, and the MAC without regard to
     * case, since a duid shorter than 64 characters is stored as the MAC plus a random number.
     * Every stored duid and MAC must be non-null, and databaseManager must be set.
     */
    private Boolean isAlreadyAdded(DeviceInfo spDeviceInfo) {
        String devId = spDeviceInfo.devId;
        List<app.device.store.DeviceInfo> deviceList = databaseManager.getDevices();
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).duid.equals(devId) || deviceList.get(i).mac.equalsIgnoreCase(spDeviceInfo.mac)) {
              return true;
            }
        }

        return false;
    }

    /**
     * Static reader for the private debug flag, which starts false and is never changed here.
     */
    static boolean isDebug(ManuallyAddScanPage manuallyAddScanPage) {
        return manuallyAddScanPage.debugMode;
    }

    private void initControls() {
        if (debugMode)
            Log.e("yoyo", "initControls");

        // Creates the ZBar scanner with the custom viewfinder, routes its results to this page and
        // places it in the cameraPreview container.
        scannerView = new ZBarScannerView(context) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                if (debugMode)
                    Log.e("yoyo", "createViewFinderView");
                return new CustomViewFinderView(context);
            }
        };
        scannerView.setResultHandler(this);
        scannerView.setAutoFocus(true);
        cameraContainer = (FrameLayout)findViewById(R.id.cameraPreview);
        cameraContainer.addView(scannerView);
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void postToast(final String message) {
        // Runs showToast on the UI thread through this view's message queue.
        post(() -> showToast(message));
    }

    /**
     * Builds a stored DeviceInfo from the scanned one and saves it. A null model skips the save
     * without any message.
     */
    public void saveDevice(DatabaseManager databaseManager, DeviceInfo spDeviceInfo) {
        app.device.store.DeviceInfo deviceInfo = new app.device.store.DeviceInfo();
        int type = 0;

        if(spDeviceInfo.model == null){
            return;
        }
        // device type by model: 3 for these camera models, 1 for "IC" models, 2 for "SP" models, otherwise 0
        if(spDeviceInfo.model.equalsIgnoreCase("IC-6220DC") || spDeviceInfo.model.equalsIgnoreCase("IC-6230DC")
                || spDeviceInfo.model.equalsIgnoreCase("IC-3210W")){
            type = 3;
            deviceInfo.deviceSubNo = 1;
        }else if(spDeviceInfo.model.indexOf("IC") == 0){
            type = 1;
        }else if(spDeviceInfo.model.indexOf("SP") == 0){
            type = 2;
        }else{
            type = 0;
        }

        // A 64-character devId is kept as the duid. Any other length gets the MAC plus a number
        // from 1 to 1,000,000, because Math.random() is below 1 and the cast truncates. For
        // example, MAC "AB12" with 48213 gives "AB1248213".
        if (spDeviceInfo.devId.length() == 64 ) {
            deviceInfo.duid = spDeviceInfo.devId;
        }
        else {
            deviceInfo.duid = spDeviceInfo.mac + (int)((Math.random() * 1000000) +1);
        }
        deviceInfo.vendor = spDeviceInfo.vendor;
        deviceInfo.mac = spDeviceInfo.mac;
        deviceInfo.modelName = spDeviceInfo.model;
        deviceInfo.deviceType = type;
        deviceInfo.name = spDeviceInfo.name;
        deviceInfo.username = spDeviceInfo.username;
        deviceInfo.password = spDeviceInfo.password;

        databaseManager.saveDevice(deviceInfo);
    }

    /**
     * Runs its checks in order and stops at the first one that fails, reporting it through one of
     * the show methods.
     */
    public void analyseScanResult(String strAnalystString) {
        if (strAnalystString == null) {
            showFormatError();
            return;
        }

        if (strAnalystString.length() < 1) {
            showFormatError();
            return;
        }

        // Fetched lazily, so the duplicate check and the save work only after this method has run
        // at least once.
        if(databaseManager == null){
            databaseManager = DatabaseManager.getInstance(context);
        }

            // Contents containing both braces are parsed as plain JSON. Anything else must be at
            // least 100 characters long and is decrypted first, and the result is parsed only if
            // it contains both braces.
            if (strAnalystString.contains("{") && strAnalystString.contains("}")) {
                if(deviceInfo != null){
                    deviceInfo = null;
                }
                this.deviceInfo = JsonUtils.parseJson(strAnalystString, DeviceInfo.class);
            } else {
                if(strAnalystString.length() < 100) {
                    showFormatError();
                    return;
                } else {
                    String strDecrypt = databaseManager.decrypt(strAnalystString);
                    if(strDecrypt.contains("{") && strDecrypt.contains("}")) {
                        if(deviceInfo != null){
                            deviceInfo = null;
                        }
                        this.deviceInfo = JsonUtils.parseJson(strDecrypt, DeviceInfo.class);
                    }
                }
            }

            AppLog.e("analysisString strVendor= " + (this.deviceInfo == null ? "null" : this.deviceInfo.vendor));
            // A missing vendor passes. Only a vendor other than GARMETRA (any case), the one the
            // share pages write, is rejected.
            if (this.deviceInfo == null || (this.deviceInfo.vendor != null && !this.deviceInfo.vendor.equalsIgnoreCase("GARMETRA"))) {
                showFormatError();
                return;
            }

            // A missing time is rejected here, before the age check tries to parse it.
            if (deviceInfo.time == null) {
                showFormatError();
                return;
            }

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // A device matching a stored duid or MAC gets the already-added toast and ends the
            // scan without being saved.
            if (isAlreadyAdded(deviceInfo)) {
                postToast(getResources().getString(R.string.m_already_add));

                notifyCallback();
                AppLog.e("analysisString exist ");
                return;
            }

            Long timeFromQR = null;

            try {
                // The QR time is read as "yyyy-MM-dd HH:mm:ss" in GMT and turned into epoch
                // milliseconds.
                utcFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
                timeFromQR = utcFormat.parse(deviceInfo.time).getTime();

            } catch (ParseException e) {
                e.printStackTrace();
            }


            final Long currentTimeStamp = System.currentTimeMillis();
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. A code stamped 25 hours ago
            // gives 90,000,000, which is not below the limit, so it fails with the timestamp
            // toast. A time in the future gives a negative difference and passes.
            final long interval = 1000 * 60 * 60 * 24L;


            if ((currentTimeStamp - timeFromQR) < interval) {
                if (!isAlreadyAdded(deviceInfo)) {
                    AppLog.e("add2DB_2DeviceListPage " + deviceInfo.devId);
                    connectDevice(deviceInfo);

                } else {

                    AppLog.e("checkDBexist " + deviceInfo.devId);
                    notifyCallback();

                }

            } else {
                showTimeStampError();

            }
    }

    /**
     * Upper-cased devId of the last parsed code, or null when no code has been parsed or its devId
     * is null.
     */
    public String getDUID(){
        if (deviceInfo != null) {
            if (deviceInfo.devId != null)
                return deviceInfo.devId.toUpperCase();
        }

        return null;
    }

    /**
     * Scanned MAC, or an empty string before any code has been parsed.
     */
    public String getMacAddr() {
        if (deviceInfo != null)
            return deviceInfo.mac;

        return "";
    }

    /**
     * Falls back to "1234" when no code has been parsed.
     */
    public String getPassword() {
        if (deviceInfo != null)
            return deviceInfo.password;

        return "1234";
    }

    /**
     * Static, so every instance shares it. getPicFromGallery sets it and resumeScanning reads it
     * to skip restarting the camera; nothing here sets it back to false.
     */
    public static boolean loadFromFile = false;
    /**
     * Sets the flag before asking the activity, by local broadcast, for a QR image, so
     * resumeScanning will not reopen the camera in the meantime.
     */
    public void getPicFromGallery(){
        loadFromFile = true;
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.mainactivity.callback.action.get.qrcode");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Falls back to "admin" when no code has been parsed.
     */
    public String getUsername() {
        if (deviceInfo != null)
            return deviceInfo.username;

        return "admin";
    }

    public void showConnectFailed() {
        postToast(getResources().getString(R.string.m_unable_connect));
        notifyCallback();
    }

    @Override
    public void handleResult(Result result) {
        Log.v(tag, "result.getContents()=" + result.getContents());
        Log.v(tag, "result.getBarcodeFormat()=" + result.getBarcodeFormat().toString());

        String strAnalystString = result.getContents();



        // QR codes are always analysed, while other formats are analysed only if their contents
        // are at least 200 characters long. Both of these paths call releaseCamera first. Shorter
        // non-QR contents get the format error without releaseCamera being called.
        if (result.getBarcodeFormat().toString().equalsIgnoreCase("QR_CODE")) {
            releaseCamera();
                analyseScanResult(strAnalystString);
        } else if (strAnalystString.length() >= 200) {
            releaseCamera();
                analyseScanResult(strAnalystString);
        } else {
            showFormatError();
        }

    }

    public void showFormatError() {
        postToast(getResources().getString(R.string.ic_err_fromat));
        notifyCallback();
    }

    public void showIncorrectLogin() {
        postToast(getResources().getString(R.string.m_incorrect_login));
        notifyCallback();
    }

    public void showModelNotSupported() {
        postToast(getResources().getString(R.string.m_model_not_support));
        notifyCallback();
    }

    public void showTimeStampError() {
        postToast(getResources().getString(R.string.ic_err_time_stamp));
        notifyCallback();
    }

    public void loginDevice(LifeManager lifeManager, String duid, String mac, String username, String password) {
        DeviceState2 state= new DeviceState2();
        // The login JSON pairs getDUID() with the given MAC and credentials. The get command built
        // for a DeviceState2 uses both duid and getDUID(), together with getMacAddr().
        String strLogin = JsonUtils.toJson(new LoginRequest(getDUID(), mac, username, password));
        lifeManager.login(strLogin, JsonUtils.buildCommandJson(duid, getDUID(), getMacAddr(), "get", state));
    }

    /**
     * Releases the camera and marks the page inactive.
     */
    public void pauseScanning() {
        AppLog.e("ManuallyAddScanPage onPause");
        releaseCamera();
        active = false;
    }

    /**
     * Restarts the camera only when no gallery pick is pending. Clearing cameraReleased first lets
     * a later releaseCamera stop the camera again, and the result handler is set again too.
     */
    public void resumeScanning() {
        AppLog.e("ManuallyAddScanPage onResume bLoadFromFile=" + loadFromFile);
        if(!loadFromFile){
            if(scannerView != null){
                cameraReleased = false;
                scannerView.setEnabled(true);
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            }
        }
    }

    public void releaseCamera() {
        if(debugMode)
            Log.e("yoyo", "ManuallyAddScanPage releaseCamera");
        // The flag makes the stop happen at most once per resume. stopCamera runs only while the
        // scanner view is enabled, and the view is left disabled afterwards.
        if(scannerView != null && !cameraReleased){
            cameraReleased = true;
            if(scannerView.isEnabled()) {
                scannerView.stopCamera();
            }
            scannerView.setEnabled(false);
        }
    }

    public void startCamera(){
        scannerView.startCamera();
    }
}
