/*
 * Drives the add-device pages of MainActivity under Robolectric. Each test starts the home page
 * through the HomePages rule and taps + to open AddDeviceFragment. It then moves through the
 * fragment's ViewFlipper pages by tapping rows and the top-right button, calling settle() after
 * each step. Results are checked in two places: the values ShadowLifeManager holds for a device,
 * and the DeviceInfo rows DatabaseManager returns. The two scanner shadows declared here turn
 * static setup and camera start and stop into no-ops, so the scan page can be built without native
 * code. The static ManuallyAddScanPage.loadFromFile flag is set back after every test.
 */
package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import app.device.store.DeviceInfo;
import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import stubs.location.ShadowSettingsApi;
import stubs.sdk.ShadowLifeManager;
import util.WifiUtils;

/**
 * Adding a device on the stand-in devices, from the + button of the home page.
 * The phone's Wi-Fi (scan results, the joined network) is played through Robolectric's shadows,
 * and the camera scanner's native parts are left out (ZBar loads native libraries).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "me.dm7.barcodescanner",
        shadows = {AddDeviceFragmentTest.ShadowZBarScannerView.class, AddDeviceFragmentTest.ShadowScannerView.class})
public class AddDeviceFragmentTest {

    // Device ids used in two ways: as keys for ShadowLifeManager.deviceValue, and in saved(),
    // where they are matched against DeviceInfo.mac without regard to case.
    private static final String CAMERA = "02A0C1003140";
    // The duid the camera is expected to get once added; the QR test also uses it as the devid of
    // the camera's code.
    private static final String CAMERA_DUID = "C520C54C8C57388C85542C2D4AA7FF31FFEF2CEC738EFA18E93D9DECD9C529CF";
    private static final String BRIDGE = "02A0C1005170";
    private static final String PLUG = "02A0C1002101";
    // The broadcast action captured by HomePages.record in start(); a test that adds a device
    // asserts that at least one such intent was sent.
    private static final String LEAVE = "com.garmetra.edilife.mainactivity.callback.action.leave.add";

    // With an empty static initializer, loading ZBarScannerView runs none of its own static setup,
    // and setupScanner does nothing either; the @Config instrumentedPackages entry lets these
    // shadows apply to classes outside the Android SDK.
    @Implements(value = ZBarScannerView.class, isInAndroidSdk = false)
    public static class ShadowZBarScannerView extends ShadowScannerView {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        public void setupScanner() {
        }
    }

    // startCamera and stopCamera become no-ops, and extending ShadowViewGroup keeps the view
    // usable as a ViewGroup, so the QR test can still read the first child of cameraPreview.
    @Implements(value = BarcodeScannerView.class, isInAndroidSdk = false)
    public static class ShadowScannerView extends ShadowViewGroup {
        @Implementation
        public void startCamera() {
        }

        @Implementation
        public void stopCamera() {
        }
    }

    // The rule supplies start() and the activity controller, which the location tests use to pause
    // and resume.
    @Rule
    public final HomePages main = new HomePages();
    private MainActivity activity;
    private AddDeviceFragment fragment;
    // Filled by HomePages.record in start() with every LEAVE intent sent during the test.
    private List<Intent> left;

    /** The + button on the home page. */
    private void start() throws Exception {
        // Runs before main.start(), so the activity's first device queries already see the reset
        // state.
        ShadowLifeManager.reset();
        activity = main.start();
        // Registered before + is tapped, so a leave broadcast sent at any point in the test is
        // captured.
        left = HomePages.record(activity, LEAVE);
        add();
    }

    private void add() {
        HomePages.click(activity, R.id.m_main_frame_top_btn_right);
        // The fragment is looked up only after the click has added it, then settle() lets its
        // first search finish before page() is read.
        fragment = HomePages.fragment(activity, AddDeviceFragment.class);
        settle();
    }

    @After
    public void tearDown() {
        // A static field, so whatever a test leaves in it is set back to false before the next
        // test.
        ManuallyAddScanPage.loadFromFile = false;
    }

    /** Lets the devices answer and the main thread run what was posted, page animations included. */
    private static void settle() {
        // Each round waits until ShadowLifeManager is idle, then moves the main looper's clock 250
        // ms ahead and runs what is due. Device answers can post main-thread work that asks the
        // devices again, so eight rounds give up to 2 s of looper time.
        for (int i = 0; i < 8; i++) {
            ShadowLifeManager.awaitIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private View page() {
        // The shown child of the flipper is the current page; tests cast it to the page class they
        // expect.
        return ((ViewFlipper) fragment.getView().findViewById(R.id.m_main_frame_lay_page)).getCurrentView();
    }

    private void clickNext() {
        // The button is looked up in the fragment's own view, while add() clicks through the
        // activity.
        fragment.getView().findViewById(R.id.m_main_frame_top_btn_right).performClick();
        settle();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    // Checks every saved device and returns null when none matches; tests use the null both to
    // assert nothing was saved and to poll for a save.
    private DeviceInfo saved(String mac) {
        for (DeviceInfo d : DatabaseManager.getInstance(activity).getDevices()) {
            if (mac.equalsIgnoreCase(d.mac)) return d;
        }
        return null;
    }

    @Test
    public void lanSearchListsUnsavedDevicesAndAddsOneWithNewPassword() throws Exception {
        // Saving the bridge first keeps it out of the search list. Here row 1 is Desk Lamp, while
        // in the next test, with nothing saved, row 1 is the bridge.
        HomePages.save(RuntimeEnvironment.getApplication(), BRIDGE, "Hallway Bridge", 1, "");
        start();

        LinearLayout rows = page().findViewById(R.id.m_add_dev_lay_search_item);
        assertEquals(5, rows.getChildCount());
        assertEquals("Living Room", ((TextView) rows.getChildAt(0).findViewById(R.id.m_add_dev_search_txt_name)).getText().toString());
        assertEquals("Desk Lamp", ((TextView) rows.getChildAt(1).findViewById(R.id.m_add_dev_search_txt_name)).getText().toString());

        // the camera still has admin/1234: its page asks for a name and a new password
        rows.getChildAt(0).performClick();
        settle();
        View change = page();
        assertTrue(change instanceof ChangeDefaultPage);
        type(change, R.id.m_change_default_edt_name, "Porch");
        type(change, R.id.m_change_default_edt_new_password, "porch12");
        type(change, R.id.m_change_default_edt_confirm_password, "porch12");
        clickNext();
        // The 7-character "porch12" is refused with m_err_password_len and the device keeps
        // "1234"; the 10-character "porch-2024" is then accepted.
        assertEquals(activity.getString(R.string.m_err_password_len), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", ShadowLifeManager.deviceValue(CAMERA, "password"));

        type(change, R.id.m_change_default_edt_new_password, "porch-2024");
        type(change, R.id.m_change_default_edt_confirm_password, "porch-2024");
        clickNext();
        // After success, the device and the saved DeviceInfo both hold the new name and password;
        // duid, model name and type in the row come from the device.
        assertEquals("Porch", ShadowLifeManager.deviceValue(CAMERA, "basic.name"));
        assertEquals("porch-2024", ShadowLifeManager.deviceValue(CAMERA, "password"));
        DeviceInfo camera = saved(CAMERA);
        assertEquals("Porch", camera.name);
        assertEquals("porch-2024", camera.password);
        assertEquals(CAMERA_DUID, camera.duid);
        assertEquals("IC-3140W", camera.modelName);
        assertEquals(1, camera.deviceType);
        assertFalse(left.isEmpty());
    }

    @Test
    public void refusedDefaultPasswordGoesToLanLoginPage() throws Exception {
        start();
        LinearLayout rows = page().findViewById(R.id.m_add_dev_lay_search_item);
        // With nothing saved, row 1 is the bridge; its default login is refused, so the login page
        // is shown instead of the change page.
        rows.getChildAt(1).performClick();
        settle();
        View login = page();
        assertTrue(login instanceof LANLoginPage);

        type(login, R.id.m_login_password, "bridge");
        clickNext();
        // A wrong password only shows m_incorrect_login. The right one saves the bridge, whose
        // name "Hallway Bridge" comes from the device, since nothing was saved beforehand.
        assertEquals(activity.getString(R.string.m_incorrect_login), ShadowToast.getTextOfLatestToast());
        type(login, R.id.m_login_password, "bridge-5170");
        clickNext();
        DeviceInfo bridge = saved(BRIDGE);
        assertEquals("bridge-5170", bridge.password);
        assertEquals("Hallway Bridge", bridge.name);
        assertEquals("IC-5170SC", bridge.modelName);
        assertFalse(left.isEmpty());
    }

    /** A setup network's name for a device type (1 camera, 2 plug), from WifiUtils' own name prefixes. */
    private static String setupSsid(int type) throws Exception {
        byte[] code;
        // Reads WifiUtils' own compiled class from the classpath. Decoding it as ISO-8859-1 maps
        // each byte to one char, so the string constants in it show up as plain text.
        try (InputStream in = WifiUtils.class.getResourceAsStream("WifiUtils.class")) {
            code = in.readAllBytes();
        }
        // Each run of five or more letters is passed to WifiUtils.getDeviceType in order; the
        // first one that maps to the asked type gets ".Setup" added.
        Matcher m = Pattern.compile("[A-Za-z]{5,}").matcher(new String(code, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            if (WifiUtils.getDeviceType(m.group()) == type) return m.group() + ".Setup";
        }
        // Reached only when no letter run maps to the type.
        throw new AssertionError("no prefix");
    }

    /** The phone is on the Wi-Fi named ssid (WifiInfo reports it quoted), with address ip. */
    private void joinWifi(String ssid, String ip) throws Exception {
        // Network id 3 and the COMPLETED supplicant state make the phone look fully joined to
        // ssid.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        // The capabilities mark a validated Wi-Fi network with internet access.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both the activity and the application context are patched, so code reaching the services
        // through either one sees the same connection.
        for (Context c : new Context[] {activity, activity.getApplicationContext()}) {
            shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only networks the ConnectivityManager already lists get these capabilities; none are
            // added.
            for (Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, wifi);
        }
    }

    @Test
    public void apModeJoinsSetupNetworkAndSendsTheChosenNetwork() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Type 2 gives the plug's setup network name.
            String ssid = setupSsid(2);
            start();
            // The phone starts on HomeNet, the network later sent to the plug.
            joinWifi("HomeNet", "192.168.1.20");
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Context c : new Context[] {activity, activity.getApplicationContext()}) {
                // The scan list holds only the plug's setup network, set on both contexts. The
                // broadcast that follows is what makes the page read it, giving one row.
                shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Collections.singletonList(
                        ShadowScanResult.newInstance(ssid, "02:A0:C1:00:21:01", "[ESS]", -40, 2437))));
            }
            activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            settle();
            LinearLayout wifiRows = page().findViewById(R.id.m_add_dev_lay_wifi_item);
            assertEquals(1, wifiRows.getChildCount());

            // the phone joins the device's access point when the system grants the request
            wifiRows.getChildAt(0).performClick();
            settle();
            ConnectivityManager.NetworkCallback request = null;
            // The network request shows up only after work settle() does not wait for, so the test
            // polls up to 100 times, 50 ms apart (5 s).
            for (int i = 0; i < 100 && request == null; i++) {
                Thread.sleep(50);
                if (!shadowOf(cm).getNetworkCallbacks().isEmpty()) request = shadowOf(cm).getNetworkCallbacks().iterator().next();
            }
            // The plug is put into AP mode and the phone onto its setup network before the
            // captured callback is fired by hand with empty LinkProperties, as if the system had
            // granted the request.
            ShadowLifeManager.setApMode(PLUG);
            joinWifi(ssid, "192.168.20.5");
            request.onLinkPropertiesChanged(cm.getAllNetworks()[0], new LinkProperties());
            settle();
            // admin/1234 is refused, so the plug's password is asked for
            View login = page();
            assertTrue(login instanceof APMode_LoginPage);
            type(login, R.id.m_login_password, "plug2101");
            clickNext();
            settle();
            assertEquals("Japan Standard Time", ShadowLifeManager.deviceValue(PLUG, "datetime.tzcity"));
            ListView survey = page().findViewById(R.id.m_ap_mode_add_dev_lsv_survey);
            // the plug's two networks and the row for a hidden one
            assertEquals(3, survey.getAdapter().getCount());
            // Taps the first survey row; the plug is then checked to hold HomeNet and the typed
            // key.
            survey.performItemClick(null, 0, 0);
            settle();

            View password = page();
            assertTrue(password instanceof APMode_WiFiPasswordPage);
            type(password, R.id.m_ap_mode_password_edt_password, "home-net-2024");
            clickNext();
            // the result is polled after 6 s on the device's network: pending, then done
            for (int i = 0; i < 60 && saved(PLUG) == null; i++) {
                Thread.sleep(250);
                settle();
            }
            assertEquals("HomeNet", ShadowLifeManager.deviceValue(PLUG, "network.wifi.ssid"));
            assertEquals("home-net-2024", ShadowLifeManager.deviceValue(PLUG, "network.wifi.wpakey"));
            DeviceInfo plug = saved(PLUG);
            assertEquals("plug2101", plug.password);
            assertEquals("SP-2101W", plug.modelName);
            assertEquals(2, plug.deviceType);
            assertEquals("GARMETRA", plug.vendor);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Builds the JSON the QR cases read. The username is always admin, name and model are both the
    // model string, and time is madeAt formatted in GMT as yyyy-MM-dd HH:mm:ss. For example, now
    // minus 25 × 3600000 ms gives a time 25 hours old.
    private static String code(String devid, String mac, String password, String model, String vendor, long madeAt) {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "{\"devid\":\"" + devid + "\",\"mac\":\"" + mac + "\",\"username\":\"admin\",\"password\":\"" + password
                + "\",\"name\":\"" + model + "\",\"model\":\"" + model + "\",\"vendor\":\"" + vendor
                + "\",\"time\":\"" + gmt.format(new Date(madeAt)) + "\"}";
    }

    /** The code's picture as a gallery hands it back (a PNG behind a content address). */
    private Intent galleryImage(String text) throws Exception {
        // A 300×300 QR matrix is drawn pixel by pixel: set modules black (0), the rest white
        // (0xFFFFFF).
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow ContentResolver returns these PNG bytes when the URI is opened. The result
        // intent carries only that URI, as a picker does.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return new Intent().setData(uri);
    }

    /** The QR code entry of the add pages; a code read leaves them, so + opens them again. */
    private ManuallyAddScanPage scanPage() {
        // A read code removes the fragment, so + is tapped again before the manual entry is
        // opened.
        if (!fragment.isAdded()) add();
        page().findViewById(R.id.m_add_dev_lay_manually).performClick();
        settle();
        return (ManuallyAddScanPage) page();
    }

    @Test
    public void qrCodeAddsDeviceAndExpiredOrForeignCodesAreRefused() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        long now = System.currentTimeMillis();

        scanPage();
        // A code 25 hours old is refused with ic_err_time_stamp.
        fragment.onManualInput(code(PLUG, PLUG, "plug2101", "SP-2101W", "GARMETRA", now - 25 * 3600_000L));
        settle();
        assertEquals(activity.getString(R.string.ic_err_time_stamp), ShadowToast.getTextOfLatestToast());
        scanPage();
        // A different vendor is refused with ic_err_fromat, and nothing is saved.
        fragment.onManualInput(code(PLUG, PLUG, "plug2101", "SP-2101W", "OTHERVENDOR", now));
        settle();
        assertEquals(activity.getString(R.string.ic_err_fromat), ShadowToast.getTextOfLatestToast());
        assertEquals(null, saved(PLUG));

        // from a picture in the gallery, which MainActivity reads
        scanPage();
        // On the scan page the right button starts an ACTION_GET_CONTENT picker; receiveResult
        // hands the PNG's intent back to the activity.
        clickNext();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                galleryImage(code(PLUG, PLUG, "plug2101", "SP-2101W", "GARMETRA", now)));
        settle();
        DeviceInfo plug = saved(PLUG);
        assertEquals("plug2101", plug.password);
        assertEquals(2, plug.deviceType);
        assertTrue(ShadowLifeManager.isConnected(PLUG));
        // a code read leaves the add pages
        assertFalse(fragment.isAdded());
        // the same code again adds no second plug
        scanPage();
        // The same code a second time gives m_already_add, and the device count stays at 1.
        fragment.onManualInput(code(PLUG, PLUG, "plug2101", "SP-2101W", "GARMETRA", now));
        settle();
        assertEquals(activity.getString(R.string.m_already_add), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseManager.getInstance(activity).getDevices().size());

        // scanned by the camera: a shared code is encrypted
        Result scanned = new Result();
        // The camera's code is passed through DatabaseManager.encrypt before it becomes the scan
        // contents.
        scanned.setContents(DatabaseManager.getInstance(activity).encrypt(code(CAMERA_DUID, CAMERA, "1234", "IC-3140W", "GARMETRA", now)));
        scanned.setBarcodeFormat(me.dm7.barcodescanner.zbar.BarcodeFormat.QRCODE);
        // after a picture the code page's camera starts again when the phone comes back
        ManuallyAddScanPage codePage = scanPage();
        // The pause and resume pair is what must leave the preview's first child enabled.
        fragment.onPause();
        fragment.onResume();
        assertTrue(((ViewGroup) codePage.findViewById(R.id.cameraPreview)).getChildAt(0).isEnabled());
        // The result is handed to the page directly, with no camera involved.
        codePage.handleResult(scanned);
        settle();
        assertEquals(CAMERA_DUID, saved(CAMERA).duid);
    }

    @Test
    public void locationPermissionDialogLeadsToAppSettings() throws Exception {
        start();
        View permission = page().findViewById(R.id.m_add_dev_wifi_btn_permission);
        permission.performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ic_ok).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The OK button of the dialog opens this app's details screen, addressed as
        // package:<name>.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // granted there with location on: back on the page the Wi-Fi list is offered
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted and GPS on, a pause and resume of the activity is enough to
        // hide the permission button.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.controller.pause().resume();
        settle();
        assertEquals(View.GONE, permission.getVisibility());
    }

    @Test
    public void locationOffAsksPlayServicesPromptAndAcceptingOffersTheWifiList() throws Exception {
        // The permission is granted before start but location is off, so OK leads to the settings
        // prompt rather than app settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(false);
        start();
        View permission = page().findViewById(R.id.m_add_dev_wifi_btn_permission);
        permission.performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ic_ok).performClick();
        settle();
        // the settings check answers with its prompt, started for request code 204
        assertEquals(ShadowSettingsApi.PROMPT, shadowOf(activity).getNextStartedActivity().getAction());
        // The prompt's request code 204 is kept so its result can be delivered later.
        ShadowActivity.IntentSenderRequest prompt = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(204, prompt.requestCode);

        // accepted: location is on, and back on the page the Wi-Fi list is offered
        main.controller.pause();
        // Location is switched on while the activity is paused, then RESULT_OK arrives for code
        // 204 before resume, matching the order in which the system returns from the prompt.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(activity).callOnActivityResult(prompt.requestCode, Activity.RESULT_OK, new Intent());
        main.controller.resume();
        settle();
        assertEquals(View.GONE, permission.getVisibility());
    }
}
