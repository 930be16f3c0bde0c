/*
 * Robolectric tests start HomeActivity on a saved camera, bridge or door device and walk through
 * its MainFrame to one feature page at a time. Each test changes the page's controls, then checks
 * the values ShadowLifeManager holds for that device's MAC, the DatabaseManager row, or AppState.
 * openLive saves the device and waits for streaming. openPage and back tap a control, wait for the
 * flipper to change, and call the frame's animation callbacks themselves. until and settle
 * alternate ShadowLifeManager.awaitIdle with main looper idling, because device replies come
 * through ShadowLifeManager and are handled on the main looper.
 */
package com.garmetra.edilife.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.ipcam.cloud.CloudSpinner;
import com.garmetra.edilife.ipcam.cloud.WebAuthActivity;
import com.garmetra.edilife.ipcam.page.MyFrameLayout;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TimeZone;

import ui.MessageDialog;
import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.ipcam.page.MainFrame;
import com.garmetra.edilife.ipcam.widget.MyWheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;
import app.device.store.DeviceInfo;
import app.model.AppLog;
import app.model.AppState;
import stubs.location.ShadowGeofencingApi;
import stubs.sdk.ShadowLifeManager;

/**
 * The camera's feature pages, opened from the settings and advanced pages of the camera's
 * MainFrame the way the program opens them, on the stand-in camera and smart-bridge camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFeaturePagesTest {

    /**
     * These MAC constants are shared with HomeActivityTest. openLive compares against CAM and
     * DOOR, and any other MAC is set up as the bridge.
     */
    static final String CAM = HomeActivityTest.CAM, BRIDGE = HomeActivityTest.BRIDGE, DOOR = HomeActivityTest.DOOR;

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    /**
     * Model written to the CAM device row. A test can change it before calling openLive, as the
     * geofence test does.
     */
    private String camModel = "IC-3140W";

    @Before
    public void setUp() {
        // The static AppLog and AppState fields are cleared because openLive waits on liveState
        // and frameCount. A 3 or a positive count left by an earlier test would end that wait at
        // once.
        ShadowLifeManager.reset();
        AppLog.resolutionChange = false;
        AppLog.modeChangePending = false;
        AppState.liveState = 0;
        AppLog.frameCount = 0;
    }

    @After
    public void tearDown() {
        // controller is still null when a test failed before openLive. The isDestroyed check skips
        // an activity the test has already destroyed.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        // what pausing sent (stop the stream, disconnect) is answered now, not in the next test
        ShadowLifeManager.awaitIdle();
        // Closes the database that openLive saved to, so each test starts from the rows it saves
        // itself.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** The camera's settings page, from its live view. */
    private void openSettings(String mac) {
        openLive(mac);
        openPage(R.id.m_main_frame_top_btn_right, R.id.ic_edit_ipcam_name);
    }

    /** The camera's live view, logged in and streaming. */
    private void openLive(String mac) {
        // Each field below is chosen by these two flags, so a MAC that matches neither gets the
        // bridge's duid, name, password and model.
        boolean cam = mac.equals(CAM), door = mac.equals(DOOR);
        DeviceInfo device = new DeviceInfo();
        device.duid = cam ? HomeActivityTest.CAM_DUID : door ? HomeActivityTest.DOOR_DUID : HomeActivityTest.BRIDGE_DUID;
        device.mac = mac;
        device.name = cam ? "Living Room" : door ? "Entrance" : "Hallway Bridge";
        device.username = "admin";
        device.password = cam ? "1234" : door ? "door-6220" : "bridge-5170";
        device.modelName = cam ? camModel : door ? "IC-6220DC" : "IC-5170SC";
        // AddDevicePage stores an IC-6220DC as type 3 with sub number 1
        device.deviceType = door ? 3 : 1;
        device.deviceSubNo = door ? 1 : 0;
        // Saved before the activity starts, so HomeActivity can find the row. stored() reads the
        // same table back later.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveDevice(device);
        DeviceStatusRequest request = new DeviceStatusRequest();
        request.duid = device.duid;
        request.subno = device.deviceSubNo;
        // The extra carries the DeviceStatusRequest as JSON; its duid and subno name the device to
        // open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonUtils.toJson(request));
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
        // Returns once the live state is 3 (streaming, in LiveView's numbering) and at least one
        // frame has been counted.
        until(() -> AppState.liveState == 3 && AppLog.frameCount > 0);
    }

    private void openAdvanced(String mac) {
        openSettings(mac);
        openPage(R.id.ic_layout_advance, R.id.ic_advance_reboot);
    }

    /**
     * Lets the stand-in answer what has been sent and the main looper handle the answers. (The
     * stand-in answers faster than the waiting page's posted show, so the tests don't read it.)
     */
    private static void settle() {
        // Three rounds, so a reply that triggers another request gets that one answered and
        // handled too. A longer chain is not waited out.
        for (int i = 0; i < 3; i++) {
            ShadowLifeManager.awaitIdle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the stand-in and the main looper run until the condition holds. */
    private void until(BooleanSupplier condition) {
        // Ten-second deadline. When it passes, the assert fails and names the class of the page in
        // front, which shows where the flow stopped.
        long end = System.currentTimeMillis() + 10000;
        ShadowLifeManager.awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on " + frame().pageFlipper.getCurrentView().getClass().getSimpleName(), System.currentTimeMillis() < end);
            ShadowLifeManager.awaitIdle();
            // idleFor moves the looper clock 50 ms, so short delayed posts run as well. The 20 ms
            // sleep gives other threads time before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private <T> T page(Class<T> type) {
        View page = frame().pageFlipper.getCurrentView();
        // Returns null, not a ClassCastException, when the page in front is of another type.
        return type.isInstance(page) ? type.cast(page) : null;
    }

    private MainFrame frame() {
        // The MainFrame is taken as the first child of the activity's content view.
        return (MainFrame) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Opens a page of the frame and waits until it is in front, its first reply handled. Robolectric
     * switches the flipper without running its animations, so the test calls what the frame's
     * animation listeners call.
     */
    private void openPage(int button, int pageView) {
        openPage(() -> view(button).performClick(), pageView);
    }

    private void openPage(Runnable action, int pageView) {
        // Captured before the action, so the wait ends on any change of the current view.
        View from = frame().pageFlipper.getCurrentView();
        action.run();
        until(() -> frame().pageFlipper.getCurrentView() != from);
        // The Next callbacks are the ones going forward; back() calls the Previous pair instead.
        frame().onNextAnimationStart();
        frame().onNextAnimationEnd();
        shadowOf(Looper.getMainLooper()).idle();
        // The new page may build its views after the animation end, so this waits until the target
        // view exists and is shown. settle then lets its first request be answered.
        until(() -> view(pageView) != null && view(pageView).isShown());
        settle();
    }

    /** Taps a button that makes the page go back (done, or the left button) and waits until it has. */
    private void back(int button) {
        View from = frame().pageFlipper.getCurrentView();
        view(button).performClick();
        until(() -> frame().pageFlipper.getCurrentView() != from);
        frame().onPreviousAnimationStart();
        frame().onPreviousAnimationEnd();
        settle();
    }

    private void save() {
        // Taps the top right button, which these pages use to save and then go back.
        back(R.id.m_main_frame_top_btn_right);
    }

    private static String device(String mac, String key) {
        // Reads the value ShadowLifeManager keeps for the device with this MAC under a dotted key.
        return ShadowLifeManager.deviceValue(mac, key);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static DeviceInfo stored(String mac) {
        // Linear scan of all rows. It returns null when no row has the MAC, so a chained field
        // read then fails the test with NullPointerException.
        for (DeviceInfo d : DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDevices()) {
            if (d.mac.equals(mac)) return d;
        }
        return null;
    }

    /** A sensor of the bridge as the stand-in holds it. */
    private static JsonObject sensor(int index) {
        // The key holds a JSON array, and index is the sensor's position in it.
        return JsonParser.parseString(device(BRIDGE, "smartbridge.device")).getAsJsonArray().get(index).getAsJsonObject();
    }

    /** Picks an hour and a quarter in the time wheel dialog the button opens. */
    private void pickTime(int button, int hour, int quarter) {
        view(button).performClick();
        // shownDialog returns null when no dialog is up, so a button that opens none fails here
        // with NullPointerException.
        Dialog dialog = shownDialog();
        ((MyWheelView) dialog.findViewById(R.id.ic_hour_pick)).setCurrentItem(hour);
        ((MyWheelView) dialog.findViewById(R.id.ic_min_pick)).setCurrentItem(quarter);
        dialog.findViewById(R.id.ic_done).performClick();
    }

    /** Waits for the dialog the page shows and closes it with OK, returning its message. */
    private String alert() {
        // Waits for a MessageDialog in particular, since other dialogs may be up. It then reads
        // the message and presses OK so the page can go on.
        until(() -> shownDialog() instanceof MessageDialog);
        Dialog dialog = shownDialog();
        String message = ((TextView) dialog.findViewById(R.id.ic_alert_msg)).getText().toString();
        dialog.findViewById(R.id.ic_ok).performClick();
        return message;
    }

    /** The dialog in front, once its show listener has run. */
    private static Dialog shownDialog() {
        // Idles first so a dialog's posted show has run. It returns null when the latest dialog
        // has already closed.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void soundLevelIsSet() {
        openSettings(BRIDGE);
        openPage(R.id.ic_layout_sound, R.id.ic_SD_switch);
        // One tap on the switch; after saving, the device must hold 0 for events.sd.enable.
        view(R.id.ic_SD_switch).performClick();
        view(R.id.ic_sound_level).performClick();
        Dialog level = shownDialog();
        ((MyWheelView) level.findViewById(R.id.ic_hour_pick)).setCurrentItem(4);
        level.findViewById(R.id.ic_done).performClick();
        assertEquals("4", ((Button) view(R.id.ic_sound_level)).getText().toString());
        save();
        assertEquals("0", device(BRIDGE, "events.sd.enable"));
        assertEquals("1200", device(BRIDGE, "events.sd.level"));
    }

    @Test
    public void pirIsSwitchedOffAndItsSensitivitySetThenReadBackAfterReopening() {
        openSettings(DOOR);
        openPage(R.id.ic_lay_pir, R.id.ic_MD_switch);
        view(R.id.ic_MD_switch).performClick();
        view(R.id.ic_motion_sensitivity).performClick();
        // The high option: the device stores sensitivity level 0, and the reopened page shows the
        // high label.
        shownDialog().findViewById(R.id.layout_high_sen).performClick();
        save();
        assertEquals("0", device(DOOR, "events.pir.enable"));
        assertEquals("0", device(DOOR, "events.pir.sensitivity.level"));

        // The activity is destroyed and the live fields cleared, so the second openLive waits for
        // a new stream. The label read afterwards then comes from the device, not from the old
        // page.
        controller.pause().stop().destroy();
        AppState.liveState = 0;
        AppLog.frameCount = 0;
        openSettings(DOOR);
        openPage(R.id.ic_lay_pir, R.id.ic_MD_switch);
        assertEquals(activity.getString(R.string.ic_setting_camera_sensitivity_high), text(R.id.ic_motion_sensitivity));
    }
    @Test
    public void pushSwitchesAndPushSound() {
        openSettings(BRIDGE);
        openPage(R.id.ic_layout_push, R.id.ic_push);
        view(R.id.ic_sound_push).performClick();
        view(R.id.ic_reconnect_push).performClick();
        // from Android 8 the sound belongs to the notification channel, whose settings open
        view(R.id.ic_sound_select).performClick();
        // Tapping sound select starts the system's channel notification settings rather than a
        // page of the app.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        save();
        assertEquals("0", device(BRIDGE, "events.sd.pn.enable"));
        assertEquals("1", device(BRIDGE, "events.reconnect.push"));

        // before Android 8 the push page opens the app's own sound list (page 4)
        openPage(() -> MyFrameLayout.setNextPageAction(activity, 4), R.id.ic_sound_list);
        // a tap plays the sound: Robolectric's player gets the sound's length and takes MediaPlayer.create's order
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // SILENT makes calls made in a wrong player state do nothing instead of throwing, so the
        // tap can play the sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT));
        ((ListView) view(R.id.ic_sound_list)).performItemClick(null, 3, 3);
        save();
        // The item at position 3 is saved as "3", both in the device row and in
        // AppState.pushSounds.
        assertEquals("3", stored(BRIDGE).pushSound);
        assertEquals("3", AppState.pushSounds);
    }

    @Test
    public void daylightSavingAndTimeSync() {
        // The default zone is saved and then restored in finally, so later tests do not run in
        // Tokyo time.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            openAdvanced(CAM);
            openPage(R.id.ic_advance_date, R.id.ic_daylight);
            assertTrue(text(R.id.ic_system_time).contains("GMT +01:00"));
            view(R.id.ic_daylight).performClick();
            // Waits for the device to hold 0, then settles, so the sync below starts only after
            // the daylight change is done.
            until(() -> "0".equals(device(CAM, "datetime.daylight.enable")));
            settle();
            view(R.id.ic_sync_time).performClick();
            until(() -> text(R.id.ic_system_time).contains("GMT +09:00"));
            // Tokyo is UTC+9, so the device holds 9 × 60 = 540 minutes, matching the GMT +09:00
            // text.
            assertEquals("540", device(CAM, "datetime.tzminute"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void testMailIsSentThenTheSettingsSaved() {
        openAdvanced(CAM);
        openPage(R.id.ic_advance_email, R.id.ic_send_test_mail);
        View gmail = view(R.id.ic_gmail_table);
        ((EditText) gmail.findViewById(R.id.ic_email_addr)).setText("me@gmail.com");
        ((TextView) gmail.findViewById(R.id.ic_password)).setText("mail-pass");
        view(R.id.ic_send_test_mail).performClick();
        // the camera sent it: the changed settings are offered for saving
        until(() -> shownDialog() != null && shownDialog().findViewById(R.id.ic_yes) != null);
        // The yes button stores the changed mail settings on the device; the server and port
        // checked below come from the page, not from the test.
        shownDialog().findViewById(R.id.ic_yes).performClick();
        until(() -> "smtp.gmail.com".equals(device(CAM, "storage.smtp.server")));
        assertEquals("me@gmail.com", device(CAM, "storage.smtp.rcpt"));
        assertEquals("465", device(CAM, "storage.smtp.port"));
    }

    @Test
    public void usbPowerScheduleIsEnabledAddedAndCleared() {
        // 168 '0' characters: the new char array is all NUL, and replace turns each one into '0'.
        String week = new String(new char[168]).replace('\0', '0');
        openAdvanced(BRIDGE);
        openPage(R.id.ic_advance_usb, R.id.schedule_enable);
        view(R.id.schedule_enable).performClick();
        until(() -> "1".equals(device(BRIDGE, "feature.usb.power.switch.schedule.enable")));

        // Sunday, 08:00 through the quarter from 09:45
        openPage(R.id.sun_detail, R.id.add_schedule);
        openPage(R.id.add_schedule, R.id.sp_schedule_setting_detail_start_time);
        // Start at hour item 8 with quarter item 0; the end is hour item 9 with quarter item 3.
        pickTime(R.id.sp_schedule_setting_detail_start_time, 8, 0);
        pickTime(R.id.sp_schedule_setting_detail_end_time, 9, 3);
        save();
        // Only the first 10 characters change; from index 10 on, the data equals the all-'0' week.
        assertEquals("00000000FF" + week.substring(10), device(BRIDGE, "feature.usb.power.switch.schedule.data"));
        // One entry in the schedule list after the save.
        assertEquals(1, ((ListView) view(R.id.schedule_list)).getAdapter().getCount());

        // in edit mode a tap on the day clears it
        back(R.id.m_main_frame_top_btn_left);
        // Edit mode is switched on first; without it a tap on the day opens its detail page
        // instead.
        view(R.id.m_main_frame_top_btn_edit).performClick();
        view(R.id.sun_detail).performClick();
        // Clearing the day brings the device data back to the all-'0' week.
        until(() -> week.equals(device(BRIDGE, "feature.usb.power.switch.schedule.data")));
    }

    @Test
    public void sensorThresholdsOutOfRangeAreRefusedThenSet() {
        openAdvanced(BRIDGE);
        openPage(R.id.ic_advance_envir, R.id.ic_envir_up);
        // Waits for the device's current maximum of 28, so the refused save can be checked against
        // an unchanged value.
        until(() -> "28".equals(text(R.id.ic_envir_up)));
        assertEquals("30", text(R.id.ic_rh_down));
        ((EditText) view(R.id.ic_envir_up)).setText("75");
        view(R.id.m_main_frame_top_btn_right).performClick();
        // 75 is refused with the Celsius temperature error, and the device still holds 28.
        assertEquals(activity.getString(R.string.ic_str_temp_error_c), alert());
        assertEquals("28", device(BRIDGE, "events.temperature.max"));

        ((EditText) view(R.id.ic_envir_up)).setText("30");
        ((EditText) view(R.id.ic_rh_up)).setText("80");
        // 30 and 80 are then accepted and stored as the temperature and moisture maximums.
        save();
        assertEquals("30", device(BRIDGE, "events.temperature.max"));
        assertEquals("80", device(BRIDGE, "events.moisture.max"));
    }

    @Test
    public void sensorHistoryOfTheLastWeek() {
        openAdvanced(BRIDGE);
        openPage(R.id.ic_advance_envir_history, R.id.ic_meter_form_main_layout);
        // At least seven day series are needed; index 1 is checked hour by hour.
        until(() -> AppState.primaryChartStore.getDaySeries().size() >= 7);
        // yesterday, hour by hour: the stand-in's pattern, 20 to 25 C give or take 2
        for (float t : AppState.primaryChartStore.getDaySeries().get(1)) assertTrue(t >= 18 && t <= 27);

        view(R.id.m_main_frame_top_btn_switch).performClick();
        until(() -> AppState.secondaryChartStore.getDaySeries().size() >= 7);
        // After the switch button the second store fills, and its values must fall between 42 and
        // 62.
        for (float rh : AppState.secondaryChartStore.getDaySeries().get(1)) assertTrue(rh >= 42 && rh <= 62);

        // the switch button is the history page's own: back on Advanced it is gone
        back(R.id.m_main_frame_top_btn_left);
        // Back on the advanced page, the switch button is hidden again.
        assertEquals(View.GONE, view(R.id.m_main_frame_top_btn_switch).getVisibility());
    }

    @Test
    public void cloudStorageIsLinkedSetPolledAndLoggedOut() {
        openAdvanced(CAM);
        openPage(R.id.ic_advance_cloud, R.id.spin_provider);
        CloudSpinner providers = (CloudSpinner) view(R.id.spin_provider);
        // The drop-down row at index 1 is built through the adapter and touched directly. An
        // ACTION_DOWN alone starts the sign-in activity for a result.
        View dropbox = providers.getAdapter().getDropDownView(1, null, providers);
        dropbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;

        // the sign-in service redirects with the token; the page's web view client hands it back
        WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, signIn).setup().get();
        WebView web = auth.findViewById(R.id.WebViewAuth);
        // Passes the redirect to the web view client as a finished page load would. The client
        // takes the token and id from it and finishes the activity, whose result receiveResult
        // hands back.
        shadowOf(web).getWebViewClient().onPageFinished(web, "myrest://myStep.com#access_token=token-1&uid=42");
        assertTrue(auth.isFinishing());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
        // cloud.type becomes 0 on the device, with the token and id from the redirect.
        until(() -> "0".equals(device(CAM, "cloud.type")));
        assertEquals("token-1", device(CAM, "cloud.dropbox.token"));
        assertEquals("42", device(CAM, "cloud.dropbox.id"));

        view(R.id.storage_enable).performClick();
        until(() -> "1".equals(device(CAM, "cloud.enable")));
        // the camera holds the account: its polled status reads signed in, and so does the page reopened
        String loggedIn = activity.getString(R.string.setting_cloud_status_login);
        until(() -> loggedIn.equals(text(R.id.Cloud_storage_status_view)));
        View first = view(R.id.Cloud_storage_status_view);
        back(R.id.m_main_frame_top_btn_left);
        openPage(R.id.ic_advance_cloud, R.id.spin_provider);
        // A different view object proves the reopened page was built anew, so its status text
        // comes from a fresh poll.
        assertNotSame(first, view(R.id.Cloud_storage_status_view));
        assertEquals(loggedIn, text(R.id.Cloud_storage_status_view));

        view(R.id.Cloud_storage_logout_button).performClick();
        until(() -> view(R.id.cloud_frame).getVisibility() == View.GONE);
        // Logout hides the frame and resets the spinner to position 0. The device then gets type
        // -1, an empty token and enable 0.
        assertEquals(0, ((CloudSpinner) view(R.id.spin_provider)).getSelectedItemPosition());
        until(() -> "-1".equals(device(CAM, "cloud.type")));
        assertEquals("", device(CAM, "cloud.dropbox.token"));
        assertEquals("0", device(CAM, "cloud.enable"));
        // reopened, the page reads no account from the camera
        back(R.id.m_main_frame_top_btn_left);
        openPage(R.id.ic_advance_cloud, R.id.spin_provider);
        assertEquals(0, ((CloudSpinner) view(R.id.spin_provider)).getSelectedItemPosition());
    }

    @Test
    public void musicRepeatAndList() {
        openLive(BRIDGE);
        openPage(R.id.ic_live_music, R.id.spin_loop);
        LinearLayout enabled = (LinearLayout) view(R.id.music_list1), disabled = (LinearLayout) view(R.id.music_list2);
        // The music page lists one enabled song and two disabled ones before any change.
        until(() -> enabled.getChildCount() == 1 && disabled.getChildCount() == 2);
        view(R.id.layout_loopType).performClick();
        // Tapping a disabled song moves it to the enabled list, making two.
        disabled.getChildAt(0).performClick();
        assertEquals(2, enabled.getChildCount());
        save();
        assertEquals("1", device(BRIDGE, "events.music.mode"));
        JsonArray list = JsonParser.parseString(device(BRIDGE, "events.music.list")).getAsJsonArray();
        // The second entry of the saved list has enselect set to 1.
        assertEquals(1, list.get(1).getAsJsonObject().get("enselect").getAsInt());
    }

    @Test
    public void bridgeSensorsAreListedAndEachIsSet() {
        openSettings(BRIDGE);
        openPage(R.id.ic_smart_bridge, R.id.ic_smart_bridge_sensor_lst_view);
        RecyclerView sensors = (RecyclerView) view(R.id.ic_smart_bridge_sensor_lst_view);
        // Three sensor rows must be bound before any child is read by its index.
        until(() -> sensors.getChildCount() == 3);
        assertEquals("Front Door", ((TextView) sensors.getChildAt(1).findViewById(R.id.m_location_dev_list_page_item_txt_name)).getText().toString());
        assertEquals(activity.getString(R.string.ic_str_push_low_battery), ((TextView) sensors.getChildAt(1).findViewById(R.id.m_location_dev_list_page_item_txt_info)).getText().toString());
        assertEquals("22 \u2103", ((TextView) sensors.getChildAt(2).findViewById(R.id.m_location_dev_list_page_item_txt_temperature)).getText().toString());

        // a change left with the back button is not kept
        until(() -> sensors.getChildCount() == 3);
        openPage(() -> sensors.getChildAt(0).findViewById(R.id.m_location_dev_list_page_item_lay_item).performClick(), R.id.push_notify_enable);
        view(R.id.push_notify_enable).performClick();
        back(R.id.m_main_frame_top_btn_left);
        // A change left with the back button is dropped, so pnEnable is still 1 in AppState.
        assertEquals(1, AppState.deviceState.smartbridge.device.get(0).pnEnable);

        until(() -> sensors.getChildCount() == 3);
        openPage(() -> sensors.getChildAt(0).findViewById(R.id.m_location_dev_list_page_item_lay_item).performClick(), R.id.push_notify_enable);
        view(R.id.push_notify_enable).performClick();
        save();
        // After save, the first sensor holds pn.enable 0 on the device.
        assertEquals(0, sensor(0).get("pn.enable").getAsInt());

        until(() -> sensors.getChildCount() == 3);
        openPage(() -> sensors.getChildAt(1).findViewById(R.id.m_location_dev_list_page_item_lay_item).performClick(), R.id.sensor_name);
        view(R.id.sensor_name).performClick();
        Dialog rename = shownDialog();
        ((EditText) rename.findViewById(R.id.ic_settings_new_name)).setText("Back Door");
        rename.findViewById(R.id.ic_done).performClick();
        save();
        assertEquals("Back Door", sensor(1).get("name").getAsString());

        until(() -> sensors.getChildCount() == 3);
        openPage(() -> sensors.getChildAt(2).findViewById(R.id.m_location_dev_list_page_item_lay_item).performClick(), R.id.temp_max);
        assertEquals("26", text(R.id.temp_max));
        ((EditText) view(R.id.temp_max)).setText("27");
        save();
        assertEquals(27, sensor(2).get("temperature.max").getAsInt());
    }

    @Test
    public void shareQrCodeCarriesTheCameraAndIsSaved() throws Exception {
        openAdvanced(CAM);
        openPage(R.id.ic_advance_share, R.id.qrcode);
        // The page opens with a message dialog, which must be closed before the code image is
        // read.
        alert();
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // The code's text is decrypted with the database manager into JSON that carries the device
        // id, password and vendor.
        JsonObject shared = JsonParser.parseString(AppState.databaseManager.decrypt(content)).getAsJsonObject();
        assertEquals(HomeActivityTest.CAM_DUID, shared.get("devid").getAsString());
        assertEquals("1234", shared.get("password").getAsString());
        assertEquals("GARMETRA", shared.get("vendor").getAsString());

        // the gallery (Robolectric's media provider) hands out its first row for the image
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The first gallery row's URI is given a byte stream, so the saved image is written there.
        // Its nonzero size proves the write happened.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), image);
        // Write permission is granted so the top right button goes on to save the image.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.m_main_frame_top_btn_right).performClick();
        assertEquals(activity.getString(R.string.ic_function_snapshot_save), ShadowToast.getTextOfLatestToast());
        assertTrue(image.size() > 0);
    }

    @Test
    public void geofenceIsSwitchedOnWithTheRadiusPickedAndOff() {
        // Location permission plus a simulated fix, so the fence is centred at latitude 52.37.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.37);
        here.setLongitude(4.89);
        shadowOf(locations).simulateLocation(here);
        // the camera as a model that keeps fences
        camModel = "IC-5160GC";
        // The model set just above is saved with the camera before the live view opens.
        openAdvanced(CAM);
        openPage(R.id.ic_advance_geofence, R.id.geofence_enable);
        view(R.id.geofence_enable).performClick();
        until(() -> stored(CAM).geofenceEnable == 1);
        // 150 m picked in the distance list
        view(R.id.distance_layout).performClick();
        ((Spinner) view(R.id.geofence_distance)).setSelection(1);
        // Item 1 of the distance list is 150 m; the row stores 150, and the fence gets a radius of
        // 150.
        until(() -> stored(CAM).geofenceDistance == 150);
        // The fence is looked up by the camera name and MAC joined with "::".
        Geofence fence = ShadowGeofencingApi.fence("Living Room::" + CAM);
        assertEquals(150, fence.getRadius(), 0);
        assertEquals(52.37, fence.getLatitude(), 1e-6);

        view(R.id.geofence_enable).performClick();
        until(() -> stored(CAM).geofenceEnable == 0);
        // Switching off removes the fence, so the lookup returns null.
        assertNull(ShadowGeofencingApi.fence("Living Room::" + CAM));
    }
}
