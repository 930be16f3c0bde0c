/*
 * Runs the app's main screen. It first shows a welcome animation in a WebView, then after a
 * three-second pause it checks the network. Next it either opens the device named in a
 * notification intent or adds the home fragment. The add-device, info and rule pages are added on
 * top of the hidden home fragment and removed again when local broadcasts ask for it. Device-page
 * results come back through homeLauncher and are routed by result code to the home fragment. Live
 * SDK events go to whichever page is showing, and gallery images are scanned for barcodes that
 * feed the add-device page.
 */
package com.garmetra.edilife;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.ipcam.HomeActivity;
import com.garmetra.edilife.main.page.AddDeviceFragment;
import com.garmetra.edilife.main.page.InfoFragment;
import com.garmetra.edilife.main.page.MainFragment;
import com.garmetra.edilife.main.page.ManuallyAddScanPage;
import com.garmetra.edilife.main.page.SelvaToFragment;
import com.garmetra.sdk.LifeManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;
import app.device.store.DeviceInfo;
import app.dialog.MainMenuDialogFragment;
import app.model.AppLog;
import util.AppPreferences;
import util.WifiUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the main menu callbacks: onSelvaTo opens the rule page, onHelp opens the info page
 * and onModeChange flips the saved start mode.
 */
public class MainActivity extends AppCompatActivity implements MainMenuDialogFragment.MainMenuListener {
    /**
     * SDK singleton, fetched in onCreate. addHomeFragment and handleLaunchIntent check it for
     * null, so they do nothing if they run before onCreate has set it.
     */
    private LifeManager lifeManager = null;
    private DatabaseManager databaseManager = null;
    /**
     * Bound to the main looper, so the dialog is always built on the UI thread, even when
     * sendEmptyMessage is called from the welcome worker thread. The message contents are ignored;
     * any message shows the dialog.
     */
    Handler noInternetHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("");
            alertDialog.setMessage(getResources().getString(R.string.m_no_internet));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.m_ok),
                    (dialog, which) -> {
                        dialog.dismiss();
                        // The only way out of the dialog is OK, and OK ends the whole process
                        // through exitApp.
                        exitApp();
                    });
            alertDialog.show();
        }
    };
    /**
     * Same view as R.id.m_lay_root. It first holds the welcome view, and every fragment
     * transaction here adds into it.
     */
    private FrameLayout rootLayout = null;
    /**
     * Created once in onCreate and used as the base page. Every other page hides it while open and
     * shows it again on close.
     */
    private MainFragment homeFragment = null;

    /**
     * Adds the home fragment under its class-name tag, which the other methods use to find it. If
     * it is already attached, this does nothing, so repeated calls from onActivityResult are
     * harmless. A commit that throws IllegalStateException ends the app.
     */
    private void addHomeFragment() {
        if (lifeManager == null) {
            return;
        }
        if (homeFragment == null) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
        if (fragment == null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.m_lay_root, homeFragment, MainFragment.class.getName());
                transaction.show(homeFragment);
                transaction.commit();
            } catch (IllegalStateException ex) {
                exitApp();
            }
        }
    }

    /**
     * Returns at once if the home fragment is already attached, so a second call changes nothing.
     * Applies the saved locale before any dialog or page text is loaded.
     */
    private void checkNetworkAndStart() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
        if (fragment != null) {
            return;
        }
        updateLocale();
        // make sure network connected...
        if (!WifiUtils.isNetworkConnected(this)) {
            noInternetHandler.sendEmptyMessage(0);
        } else {
            // Open the device named by a notification intent, else show the home page...
            if (!handleLaunchIntent(getIntent())) {
                addHomeFragment();
            }
        }
    }

    /**
     * Inflates the welcome layout into rootLayout and loads a one-cell HTML table that centres an
     * animated asset image. Returns the WebView so onCreate can attach the client that ends the
     * welcome screen.
     */
    private WebView createWelcomeView() {
        LayoutInflater inflater = getLayoutInflater();
        if (inflater == null) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View view = inflater.inflate(R.layout.m_welcome, null, true);
        // Must come before findViewById. The activity lookup only finds views already attached to
        // its hierarchy, and the inflate call above attaches nothing because its root is null.
        rootLayout.addView(view);
        WebView webView = (WebView) findViewById(R.id.m_wellcome_web_view);
        WebSettings webSettings = webView.getSettings();
        // Wide viewport plus overview mode zoom the page out to fit the screen width, so the image
        // is not shown at its raw size.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        final String customHtml = "<html>\n" +
                "<table width=100% height=100%>\n" +
                "<tr align=center>\n" +
                "<td>\n" +
                "<div align=\"center\">\n" +
                "<img src=file:///android_asset/welcome2.gif>\n" +
                "</div>\n" +
                "</td></tr>\n" +
                "</table>\n" +
                "</html>";
        webView.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
        return webView;
    }

    /**
     * Receives this activity's local broadcasts and routes each action. The show, camera, gallery
     * and qrcode branches reuse the received intent by changing its class or action, so any extras
     * the sender added travel on to the launched activity. It is only registered between onResume
     * and onPause.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only lets through the listed actions, so action is non-null here.
            if (action.equals("com.garmetra.edilife.mainactivity.callback.action.show.ipcam")) {
                intent.setClass(MainActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                homeLauncher.launch(intent);
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.show.smartplug")) {
                intent.setClass(MainActivity.this, com.garmetra.edilife.smartplug.HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                homeLauncher.launch(intent);
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.phone.camrea")) {
                // The capture result goes to cameraLauncher, which reads the result code only.
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                cameraLauncher.launch(intent);
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.phone.gallery")) {
                // The picked image comes back to galleryLauncher, which hands it to the home
                // fragment as an icon.
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                galleryLauncher.launch(intent);
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.leave.info")) {
                closeInfoFragment();
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.click.add")) {
                showAddDeviceFragment();
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.leave.add")) {
                closeAddFragment();
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.select.language")) {
                // Reapplies the saved locale, then redraws the open info page and the home top bar
                // so their text switches language without reopening them.
                updateLocale();
                InfoFragment fragment = (InfoFragment) getSupportFragmentManager().findFragmentByTag(InfoFragment.class.getName());
                if (fragment != null) {
                    fragment.refreshInfoPage();
                }
                if (homeFragment != null) {
                    homeFragment.updateTopBar();
                }
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.leave.rule")) {
                closeRuleFragment();
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.delete.dev")) {
                if (homeFragment != null) {
                    // The DUID extra is passed on as is; if it is missing, onDeviceStatus receives
                    // null.
                    String duid = intent.getStringExtra("DUID");
                    homeFragment.onDeviceStatus(duid);
                }
            } else if (action.equals("com.garmetra.edilife.mainactivity.callback.action.get.qrcode")) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // CATEGORY_OPENABLE asks for a URI that getContentResolver().openInputStream can
                // read, which qrPickLauncher relies on.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                qrPickLauncher.launch(intent);
            }
        }
    };

    /**
     * Reads a "GCM" bundle extra, falling back to "GeoFence", and needs its "devid". Returns true
     * only after a stored device matching devid has had its page launched; false tells the callers
     * to show the home page instead.
     */
    private boolean handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Bundle args = null;
        args = intent.getBundleExtra("GCM");
        if (args == null) {
            args = intent.getBundleExtra("GeoFence");
            if (args == null) {
                return false;
            }
        }
        String mac = args.getString("devid");
        if (mac == null) {
            return false;
        }
        // May be null. Integer.parseInt(null) throws NumberFormatException, so a missing or
        // non-numeric subid becomes subno 0.
        String subno = args.getString("subid");
        if (lifeManager == null) {
            return false;
        }
        List<DeviceInfo> infoList = databaseManager.getDevices();
        if (infoList == null) {
            return false;
        }
        // Dismiss this notification...
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        StatusBarNotification[] arr = notificationManager.getActiveNotifications();
        for (StatusBarNotification n : arr) {
            // Notifications are matched by tag against devid, ignoring case, so every notification
            // for this device is cleared, whatever its id. Untagged ones (the geofence alert) stay.
            if (mac.equalsIgnoreCase(n.getTag())) {
                notificationManager.cancel(n.getTag(), n.getId());
            }
        }
        // make sure it is our device...
        for (int i = 0; i < infoList.size(); i++) {
            DeviceInfo info = infoList.get(i);
            if (mac.equalsIgnoreCase(info.mac) || mac.equalsIgnoreCase(info.duid)) {
                // Types 1 and 3 open the camera page with a subno; every other type opens the
                // smart plug page without one. For example, devid "aabb" with subid "2" on a
                // type-3 device gives subno 2, and subid "x" gives 0.
                if (info.deviceType == 1 || info.deviceType == 3) {
                    DeviceStatusRequest request = new DeviceStatusRequest();
                    request.duid = info.duid;
                    request.clickEvent = 0;
                    request.event = 1;
                    try {
                        request.subno = Integer.parseInt(subno);
                    } catch (NumberFormatException ex) {
                        request.subno = 0;
                    }
                    // The request travels as a JSON string under the switch.data extra, for the
                    // device page to read.
                    String arg = JsonUtils.toJson(request);
                    Intent launchIntent = new Intent(this, HomeActivity.class);
                    launchIntent.putExtra("com.garmetra.edilife.mainactivity.switch.data", arg);
                    // SINGLE_TOP with CLEAR_TOP reuses a device page already at the top instead of
                    // stacking a second copy.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    // The device page's result comes back through homeLauncher.
                    homeLauncher.launch(launchIntent);
                } else {
                    DeviceStatusRequest request = new DeviceStatusRequest();
                    request.duid = info.duid;
                    request.clickEvent = 0;
                    request.event = 1;
                    String arg = JsonUtils.toJson(request);
                    Intent launchIntent = new Intent(this, com.garmetra.edilife.smartplug.HomeActivity.class);
                    launchIntent.putExtra("com.garmetra.edilife.mainactivity.switch.data", arg);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    homeLauncher.launch(launchIntent);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Opens the add-device page over the home page. Relies on homeFragment being set, which
     * onCreate does before any broadcast can arrive.
     */
    private void showAddDeviceFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right);
        transaction.add(R.id.m_lay_root, new AddDeviceFragment(), AddDeviceFragment.class.getName());
        transaction.hide(homeFragment);
        transaction.commit();
    }

    /**
     * actionPending is cleared even when no add page is found. onAddDevResult runs right after
     * commit, which is asynchronous, so the fragment removal may not have happened yet when the
     * home page is told.
     */
    private void closeAddFragment() {
        homeFragment.actionPending = false;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.m_fm_in_from_right, R.animator.m_fm_out_to_left);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
        if (fragment == null) {
            return;
        }
        transaction.remove(fragment);
        transaction.show(homeFragment);
        transaction.commit();
        // Only a hint to the VM, made after dropping the closed page.
        System.gc();
        homeFragment.onAddDevResult();
    }

    /**
     * Removes the info page opened by onHelp and shows home again. Does nothing if no info page is
     * attached.
     */
    private void closeInfoFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.m_fm_in_from_right, R.animator.m_fm_out_to_left);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(InfoFragment.class.getName());
        if (fragment == null) {
            return;
        }
        transaction.remove(fragment);
        transaction.show(homeFragment);
        transaction.commit();
        System.gc();
    }

    /**
     * The rule page is the SelvaToFragment opened by onSelvaTo. Closing it mirrors
     * closeInfoFragment.
     */
    private void closeRuleFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.m_fm_in_from_right, R.animator.m_fm_out_to_left);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SelvaToFragment.class.getName());
        if (fragment == null) {
            return;
        }
        transaction.remove(fragment);
        transaction.show(homeFragment);
        transaction.commit();
        System.gc();
    }

    /**
     * Receives the SDK's audio callbacks; its body is empty, so the audio is not handled here.
     */
    private void handleLifeCallback(String duid, byte[] data, int type, int length) {
    }

    /**
     * Routes an SDK main event by priority: the visible home page first, then an attached add
     * page, then an attached rule page. With none of them, the event is dropped. onMainEvent
     * passes its cbType as channel here and its next int as cbType.
     */
    private void dispatchLiveData(String duid, int channel, int cbType, byte[] data, int type, int length) {
        if (homeFragment.isVisible()) {
            homeFragment.onLiveData(duid, channel, cbType, data, type, length);
        } else {
            AddDeviceFragment findFragment = (AddDeviceFragment) getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
            if (findFragment != null) {
                findFragment.onLifeJob(duid, channel, cbType, data, type, length);
            } else {
                SelvaToFragment fragment = (SelvaToFragment) getSupportFragmentManager().findFragmentByTag(SelvaToFragment.class.getName());
                if (fragment != null) {
                    // The rule page's callback takes no cbType, so that value is not forwarded.
                    fragment.onLifeCallback(duid, channel, data, type, length);
                }
            }
        }
    }

    /**
     * Decodes a barcode from the bitmap; returns null if none is found.
     */
    private String decodeQrCode(final Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel; a 640 by 480 image needs 307200 ints. The row stride equals the
        // width, so rows are packed with no padding.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        // Converts the pixels to luminance and thresholds them in local blocks, which copes better
        // with uneven lighting in photos than one global cutoff.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // TRY_HARDER trades speed for a more thorough search. Every format is accepted, so any
        // barcode type can match, not only QR. PURE_BARCODE is false because a picked photo may
        // include surroundings.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.FALSE);

        Reader reader = new MultiFormatReader();
        String ret = null;
        try {
            // When no code is found, decode throws; the catch logs it and ret stays null.
            Result result = reader.decode(binaryBitmap, hints);
            ret = result.getText();
        } catch (Exception error) {
            Log.e("QrTest", "Error decoding barcode, msg = " + error.toString(), error);
        }
        return ret;
    }

    /**
     * Applies the saved language to both the activity and application resources, so strings from
     * either context agree. With no saved language, the configuration is left as it is.
     */
    private void updateLocale() {
        String language = AppPreferences.getLanguage(this);
        Configuration config;
        config = getResources().getConfiguration();
        if (language == null) {
            return;
        }
        // "zh_TW" and "zh_CN" map to the preset locales, "ukr" maps to uk_UA, and any other value
        // is used as a bare language code, so "en" becomes new Locale("en").
        if (language.equals(Locale.TAIWAN.toString())) {
            config.locale = Locale.TAIWAN;
        } else if (language.equals(Locale.CHINA.toString())) {
            config.locale = Locale.CHINA;
        } else if (language.equals("ukr")) {
            config.locale = new Locale("uk", "UA");
        } else {
            config.locale = new Locale(language);
        }
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onSelvaTo() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right);
        transaction.add(R.id.m_lay_root, new SelvaToFragment(), SelvaToFragment.class.getName());
        transaction.hide(homeFragment);
        transaction.commit();
    }

    /**
     * Toggles between modes 0 and 1. Any value other than 0 counts as on, so 1 or 2 both become 0,
     * and 0 becomes 1. The home page then redraws in the new mode.
     */
    @Override
    public void onModeChange() {
        int mode = AppPreferences.getStartMode(this);
        if (mode == 0) {
            AppPreferences.setStartMode(this, 1);
        } else {
            AppPreferences.setStartMode(this, 0);
        }
        homeFragment.refreshLayout();
    }

    @Override
    public void onHelp() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.m_fm_in_from_left, R.animator.m_fm_out_to_right);
        transaction.add(R.id.m_lay_root, new InfoFragment(), InfoFragment.class.getName());
        transaction.hide(homeFragment);
        transaction.commit();
    }

    /**
     * Runs for every result. The locale is restored and the home fragment added if still missing,
     * which covers the case where a notification opened a device page before home was ever
     * attached.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for registered launchers are handled by their own callbacks.
        boolean fromLauncher = getActivityResultRegistry().dispatchResult(requestCode, resultCode, data);
        if (!fromLauncher) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        AppLog.e("onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
        updateLocale();
        addHomeFragment();
        // Launcher results, and request codes 100 and 101 with RESULT_OK, are not dispatched here.
        // Everything else is routed by result code in the same order as homeLauncher: 99, 98, 97,
        // then RESULT_OK. Any other code is dropped.
        if (!fromLauncher && ((requestCode != 101 && requestCode != 100) || resultCode != RESULT_OK)) {
            if (resultCode == 99) {
                if (homeFragment != null) {
                    homeFragment.onFwUpgrading(data);
                }
            } else if (resultCode == 98) {
                if (homeFragment != null) {
                    homeFragment.onReboot(data);
                }
            } else if (resultCode == 97) {
                if (homeFragment != null) {
                    homeFragment.onResetDefault(data);
                }
            } else if (resultCode == RESULT_OK) {
                if (homeFragment != null) {
                    homeFragment.onActBackStatus(data);
                }
            }
        }
    }

    /**
     * With home visible, the home page handles back. Otherwise the first attached page among add,
     * rule and info handles it, and if none is attached the app exits.
     */
    @Override
    public void onBackPressed() {
        Log.i("Life cycle", "onBackPressed");
        // Ignores back while finishing, so exitApp cannot run twice during shutdown.
        if (this.isFinishing()) {
            return;
        }
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.onBackPressed();
        } else {
            AddDeviceFragment fragment = (AddDeviceFragment) getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
            if (fragment != null) {
                fragment.handleBackClick();
                return;
            }
            SelvaToFragment ruleFragment = (SelvaToFragment) getSupportFragmentManager().findFragmentByTag(SelvaToFragment.class.getName());
            if (ruleFragment != null) {
                ruleFragment.onLeftClick();
                return;
            }
            InfoFragment infoFragment = (InfoFragment) getSupportFragmentManager().findFragmentByTag(InfoFragment.class.getName());
            if (infoFragment != null) {
                infoFragment.handleBack();
            } else {
                exitApp();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState stops the framework restoring old fragments.
        // A recreated activity always starts fresh with the welcome screen.
        super.onCreate(null);
        Log.i("Life cycle", "onCreate");
        // Keeps the screen on while this activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resizes the layout when the soft keyboard opens, so input fields on the pages stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.main_activity);
        rootLayout = (FrameLayout) this.findViewById(R.id.m_lay_root);
        lifeManager = LifeManager.getInstance();
        databaseManager = DatabaseManager.getInstance(this);
        homeFragment = new MainFragment();

        // The welcome view stays up until its page has loaded and three more seconds have passed.
        WebView welcomeView = createWelcomeView();
        welcomeView.setWebViewClient(new WebViewClient() {

            private void clearWelcomeViews() {
                rootLayout.removeAllViews();
            }

            private void waitThenStart() {
                try {
                    // Sleeps on the worker thread, not the UI thread, so the animation keeps
                    // playing.
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // View changes must run on the UI thread, so removing the welcome view is posted.
                // checkNetworkAndStart then runs on this worker thread, and its no-internet dialog
                // goes through the main-looper handler.
                rootLayout.post(() -> this.clearWelcomeViews());
                checkNetworkAndStart();
            }

            // This method gets called when the page has finished loading
            @Override
            public void onPageFinished(WebView view, String url) {
                // Starts a new thread each time the page finishes loading, so the UI thread is
                // never blocked by the wait.
                new Thread(() -> this.waitThenStart()).start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Life cycle", "onDestroy");
    }

    /**
     * Handles a notification tapped while the activity is already running. When it opens a device
     * page, the home fragment is told to skip its next resume via markSkipResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("Life cycle", "onNewIntent");
        if (handleLaunchIntent(intent)) {
            if (homeFragment != null) homeFragment.markSkipResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("Life cycle", "onPause");
        // Pairs with the registration in onResume, so page broadcasts are ignored while this
        // activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] exResult) {
        super.onRequestPermissionsResult(requestCode, permissions, exResult);
        if (exResult.length > 0 && exResult[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 202) {
                AddDeviceFragment fragment = (AddDeviceFragment) getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
                if (fragment != null) {
                    fragment.postShowManualAddPage();
                }
            } else if (requestCode == 203) {
                AddDeviceFragment fragment = (AddDeviceFragment) getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
                if (fragment != null) {
                    fragment.startLocationCheck();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("Life cycle", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Life cycle", "onResume");
        // Replaces the SDK listener on every resume. Audio goes to handleLifeCallback, video
        // frames are ignored, and main events are routed by dispatchLiveData.
        lifeManager.setLifeCallbackListener(new LifeManager.LifeCallbackListener() {
            @Override
            public void onAudioData(String s, byte[] bytes, int i, int i1, long l) {
                handleLifeCallback(s, bytes, i, i1);
            }

            @Override
            public void onVideoFrame(String s, byte[] bytes, int i, int i1, int i2, int i3, int i4, long l) {
            }

            @Override
            public void onMainEvent(String s, int cbType, int i1, byte[] bytes, int i4, int i5) {
                dispatchLiveData(s, cbType, i1, bytes, i4, i5);
            }
        });

        // Lists exactly the actions actionReceiver handles; an action missing here would never
        // reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.show.ipcam");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.show.smartplug");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.phone.camrea");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.phone.gallery");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.leave.info");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.click.add");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.leave.add");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.select.language");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.leave.rule");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.delete.dev");
        intentFilter.addAction("com.garmetra.edilife.mainactivity.callback.action.get.qrcode");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("Life cycle", "onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Life cycle", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("Life cycle", "onStop");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.i("Life cycle", "onUserLeaveHint");
    }

    /**
     * Releases the SDK and closes the database before killing the process, because killProcess
     * ends everything at once and nothing after it runs.
     */
    public void exitApp() {
        lifeManager.releaseInstance();
        databaseManager.close();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Registered as a field initializer, which runs during construction, before the STARTED state
     * that registerForActivityResult requires. A result with data but a code other than RESULT_OK
     * changes nothing.
     */
    ActivityResultLauncher qrPickLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Every early exit below clears loadFromFile. It stays set only while a decoded
                    // bitmap's code is handed to the add page, so that page's resume leaves the
                    // camera off.
                    if (result.getData() == null) {
                        AppLog.e("LIFE_ACTIVITY_ID_PHONE_PIC data null");
                        ManuallyAddScanPage.loadFromFile = false;
                        return;
                    }
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        Uri uri = data.getData();
                        if (uri == null) {
                            ManuallyAddScanPage.loadFromFile = false;
                            AppLog.e("LIFE_ACTIVITY_ID_PHONE_PIC uri null");
                            return;
                        }
                        try {
                            // openInputStream throws FileNotFoundException for an unreadable URI,
                            // and the catch below clears the flag.
                            InputStream inputStream = getContentResolver().openInputStream(uri);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            if (bitmap != null) {
                                // ret is null when no barcode was found, and it is handed on to
                                // onManualInput as is.
                                String ret = decodeQrCode(bitmap);
                                AddDeviceFragment addFragment = (AddDeviceFragment) getSupportFragmentManager().findFragmentByTag(AddDeviceFragment.class.getName());
                                if (addFragment != null) {
                                    addFragment.onResume();
                                    addFragment.onManualInput(ret);
                                    ManuallyAddScanPage.loadFromFile = false;
                                } else {
                                    ManuallyAddScanPage.loadFromFile = false;
                                    AppLog.e("LIFE_ACTIVITY_ID_PHONE_PIC AddFragment null");
                                }
                            } else {
                                ManuallyAddScanPage.loadFromFile = false;
                                AppLog.e("LIFE_ACTIVITY_ID_PHONE_PIC no pic");
                            }
                        } catch (FileNotFoundException ex) {
                            ManuallyAddScanPage.loadFromFile = false;
                            Log.e("Exception", ex.getMessage(), ex);
                        }
                    }
                }
            });
    /**
     * Receives device-page results and routes them by result code: 99 for firmware upgrading, 98
     * for reboot, 97 for reset to defaults, and RESULT_OK for the status back. Any other code is
     * ignored.
     */
    ActivityResultLauncher homeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == 99) {
                        if (homeFragment != null) {
                            homeFragment.onFwUpgrading(result.getData());
                        }
                    } else if (result.getResultCode() == 98) {
                        if (homeFragment != null) {
                            homeFragment.onReboot(result.getData());
                        }
                    } else if (result.getResultCode() == 97) {
                        if (homeFragment != null) {
                            homeFragment.onResetDefault(result.getData());
                        }
                    } else if (result.getResultCode() == RESULT_OK) {
                        if (homeFragment != null) {
                            homeFragment.onActBackStatus(result.getData());
                        }
                    }
                }
            });
    /**
     * The capture result's code is read and nothing more is done with it.
     */
    ActivityResultLauncher cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    int iResultCode = result.getResultCode();
                }
            });
    /**
     * Takes a bitmap from the "data" extra first; otherwise it decodes the returned content URI.
     * Either way the image goes to the home page with 0 as the second argument.
     */
    ActivityResultLauncher galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != RESULT_OK) {
                        return;
                    }
                    if (result.getData() == null) {
                        return;
                    }
                    Bundle extras = result.getData().getExtras();
                    if (extras != null) {
                        Bitmap imageBitmap = (Bitmap) extras.get("data");
                        if (imageBitmap != null) {
                            if (homeFragment != null) {
                                homeFragment.onIconReceived(imageBitmap, 0);
                            }
                            return;
                        }
                    }
                    Uri selectedImage = result.getData().getData();
                    if (selectedImage == null) {
                        return;
                    }
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(selectedImage);
                        final Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);
                        if (imageBitmap == null) {
                            return;
                        }
                        if (homeFragment != null) {
                            homeFragment.onIconReceived(imageBitmap, 0);
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("Exception", e.getMessage(), e);
                    }
                    // Reached only on the URI path. The extras path and the early returns above
                    // skip it.
                    System.gc();
                }
            });
    /**
     * Public. Its callback only reads the result code, so results of activities started through it
     * are not acted on here.
     */
    public ActivityResultLauncher ignoredResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    result.getResultCode();
                }
            });
}
