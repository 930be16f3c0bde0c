/*
 * Drives the camera HomeActivity under Robolectric against the devices ShadowLifeManager
 * simulates. The tests cover live view, rotation, password retry, resolution and dewarp changes,
 * swipes that pan and tilt, talk-back, event playback, settings and the advanced page. Each test
 * saves a DeviceInfo through DatabaseManager and starts the activity with a JSON
 * DeviceStatusRequest extra. It then calls until() to pump the shadow SDK and the main looper
 * until a condition on AppState, AppLog, a view or a shadow device value holds. The static AppLog
 * and AppState fields and the shadow's devices outlive a test, so setUp clears them and tearDown
 * ends the activity and waits for the shadow before closing the database.
 */
package com.garmetra.edilife.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.ipcam.page.EventPage;
import com.garmetra.edilife.ipcam.page.live_OwnTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;
import app.device.store.DeviceInfo;
import app.dialog.ChangePasswordDialog;
import app.model.AppLog;
import app.model.AppState;
import stubs.sdk.ShadowLifeManager;

/**
 * The camera's HomeActivity opened with the intent MainActivity sends, on the stand-in camera and
 * smart-bridge camera.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * MAC and DUID of each device the tests open: the DUID goes into the saved record and the
     * intent, while the MAC is the key for the device(), stored() and tilt() lookups.
     */
    static final String CAM = "02A0C1003140", CAM_DUID = "C520C54C8C57388C85542C2D4AA7FF31FFEF2CEC738EFA18E93D9DECD9C529CF";
    static final String BRIDGE = "02A0C1005170", BRIDGE_DUID = "C7F1C0E8BA150918DC90064EBA0485387144CB9CBEBD1482696504BFFA974C29";
    /**
     * Opened as an IC-6220DC, which open() saves as a pair camera.
     */
    static final String DOOR = "02A0C1006220", DOOR_DUID = "9B3E07D2C4A6F1859E2D0C7B63A4F8E1D5C29B07A6E3F48D1C5B92E06A7D3F18";

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @Before
    public void setUp() {
        // These statics live longer than one activity, so a liveState of 3 or a frame count left
        // by an earlier test would satisfy the next test's until() conditions before its own
        // activity connected.
        ShadowLifeManager.reset();
        AppLog.resolutionChange = false;
        AppLog.modeChangePending = false;
        AppLog.eventFileFetching = false;
        AppState.liveState = 0;
        AppLog.frameCount = 0;
    }

    @After
    public void tearDown() {
        // controller is null when a test never opened the activity, and the isDestroyed check
        // avoids destroying an activity that the test already destroyed.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        // what pausing sent (stop the stream, disconnect) is answered now, not in the next test
        ShadowLifeManager.awaitIdle();
        // The DatabaseManager singleton outlives the test, so its database is closed here at the
        // end of each test.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * setup() takes the activity through create, start and resume before returning, so connecting
     * has begun, but nothing here waits for it; callers use openLive() or until().
     */
    private void open(String mac, String duid, String model, String name, String password) {
        DeviceInfo device = new DeviceInfo();
        device.duid = duid;
        device.mac = mac;
        device.name = name;
        device.username = "admin";
        device.password = password;
        device.modelName = model;
        // AddDevicePage stores an IC-6220DC as type 3 with sub number 1
        boolean pair = model.equals("IC-6220DC");
        device.deviceType = pair ? 3 : 1;
        device.deviceSubNo = pair ? 1 : 0;
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveDevice(device);
        DeviceStatusRequest request = new DeviceStatusRequest();
        request.duid = duid;
        // subno is copied from the record, so the request for a pair camera carries sub number 1
        // and the request for any other camera carries 0.
        request.subno = device.deviceSubNo;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonUtils.toJson(request));
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Lets the stand-in and the main looper run until the condition holds. */
    private void until(BooleanSupplier condition) {
        // The condition is checked before any pumping, so one that already holds returns at once.
        // Otherwise each round takes about 70 ms and the wall-clock deadline allows 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLifeManager.awaitIdle();
            // Advancing the main looper's clock by 50 ms runs messages posted with delays up to
            // that amount, not just those already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than letting the wait continue unchecked.
                throw new AssertionError(e);
            }
        }
    }

    private void openLive(String mac, String duid, String model, String name, String password) {
        open(mac, duid, model, name, password);
        // setUp zeroes frameCount, so a count above 0 means this activity has counted a frame
        // since then.
        until(() -> AppState.liveState == 3 && AppLog.frameCount > 0);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static String device(String mac, String key) {
        return ShadowLifeManager.deviceValue(mac, key);
    }

    private static DeviceInfo stored(String mac) {
        for (DeviceInfo d : DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDevices()) {
            // Returns the first saved record with the MAC, or null when none is left, which the
            // reset test relies on.
            if (d.mac.equals(mac)) return d;
        }
        return null;
    }

    /** The dialog in front, once its show listener has run. */
    private static Dialog shownDialog() {
        // Idling first lets a dialog that was posted, and its show listener, run before the
        // lookup. A dismissed latest dialog yields null, so until(() -> shownDialog() != null)
        // waits for a new one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Opens a page of the frame and waits until it is in front. */
    private void openPage(int button, int pageView) {
        view(button).performClick();
        // isShown needs the view and all its ancestors visible, so a page that is inflated but
        // still hidden does not end the wait.
        until(() -> view(pageView) != null && view(pageView).isShown());
    }

    /** The stand-in keeps the pan/tilt position off the settings tree. */
    private static int tilt(String mac) throws ReflectiveOperationException {
        // awaitIdle first, so a pan or tilt command queued by the swipe has reached the device
        // before its field is read.
        ShadowLifeManager.awaitIdle();
        Field devices = ShadowLifeManager.class.getDeclaredField("devices");
        devices.setAccessible(true);
        // The shadow's private static device list and each entry's mac() and tilt field are read
        // by reflection. The AssertionError carries the MAC when no entry matches.
        for (Object d : (List<?>) devices.get(null)) {
            Method deviceMac = d.getClass().getDeclaredMethod("mac");
            deviceMac.setAccessible(true);
            if (mac.equals(deviceMac.invoke(d))) {
                Field tilt = d.getClass().getDeclaredField("tilt");
                tilt.setAccessible(true);
                return tilt.getInt(d);
            }
        }
        throw new AssertionError(mac);
    }

    @Test
    public void liveViewConnectsLogsInAndShowsFrames() {
        openLive(CAM, CAM_DUID, "IC-3140W", "Living Room", "1234");
        assertTrue(ShadowLifeManager.isStreaming(CAM));
        live_OwnTextureView video = (live_OwnTextureView) view(R.id.ic_live_video);
        // A counted frame does not mean the view has taken the frame's size yet, so the 320 width
        // is awaited before the 180 height is checked.
        until(() -> video.getBmpWidth() == 320);
        assertEquals(180, video.getBmpHieght());
        assertEquals("Living Room", ((TextView) view(R.id.m_main_frame_top_txt_title)).getText().toString());
        assertTrue(view(R.id.ic_event).isEnabled());

        // the door button goes back to the device list
        view(R.id.m_main_frame_top_btn_left).performClick();
        until(activity::isFinishing);
        // Leaving through the left top-bar button finishes the activity with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Turned to landscape and back, the live view takes each orientation and streams on. */
    @Test
    public void liveViewStreamsOnAfterARotation() {
        openLive(CAM, CAM_DUID, "IC-3140W", "Living Room", "1234");
        for (String orientation : new String[] {"+land", "+port"}) {
            // setQualifiers changes the configuration that configurationChange() then applies.
            RuntimeEnvironment.setQualifiers(orientation);
            controller.configurationChange();
            // Read again because the controller can hand back a new instance after the change, and
            // view() must search the current one.
            activity = controller.get();
            until(() -> AppState.liveState == 3);
            // In landscape the top bar is gone; in portrait it is back. The resolution label keeps
            // 1280x720 through both turns.
            assertEquals(orientation.equals("+land") ? View.GONE : View.VISIBLE, view(R.id.ic_main_frame_lay_top_bar).getVisibility());
            assertEquals(View.GONE, view(R.id.ic_live_connecting).getVisibility());
            assertEquals("1280x720", ((Button) view(R.id.ic_live_resolution)).getText().toString());
        }
        assertTrue(ShadowLifeManager.isStreaming(CAM));
    }

    @Test
    public void wrongPasswordAsksForItAgain() {
        // The stored password differs from the device's "1234", so login fails and the
        // ChangePasswordDialog appears. Entering the right one must both stream and save it.
        open(CAM, CAM_DUID, "IC-3140W", "Living Room", "old-password");
        until(() -> shownDialog() instanceof ChangePasswordDialog);
        ChangePasswordDialog dialog = (ChangePasswordDialog) shownDialog();
        dialog.password.setText("1234");
        dialog.doneButton.performClick();
        until(() -> AppState.liveState == 3);
        assertEquals("1234", stored(CAM).password);
    }

    @Test
    public void resolutionAndDewarpRestartTheStream() {
        openLive(CAM, CAM_DUID, "IC-3140W", "Living Room", "1234");
        Button resolution = (Button) view(R.id.ic_live_resolution);
        assertEquals("1280x720", resolution.getText().toString());
        // One click changes 1280x720 to 640x360 on the first H.264 profile. The wait covers the
        // flag clearing and the stream coming back.
        resolution.performClick();
        until(() -> !AppLog.resolutionChange && AppState.liveState == 3);
        assertEquals("640x360", device(CAM, "av.prof.h264.1.resolution"));
        assertEquals("640x360", resolution.getText().toString());
        assertTrue(ShadowLifeManager.isStreaming(CAM));

        controller.pause().stop().destroy();
        // openLive waits for a count above 0, and the first camera's frames would satisfy that at
        // once without this reset.
        AppLog.frameCount = 0;
        openLive(BRIDGE, BRIDGE_DUID, "IC-5170SC", "Hallway Bridge", "bridge-5170");
        assertEquals(View.VISIBLE, view(R.id.ic_live_dewarp).getVisibility());
        // The dewarp click writes "4" under av.dewrap.stream2, and AppState.dewrapMode must hold
        // the same 4.
        view(R.id.ic_live_dewarp).performClick();
        until(() -> !AppLog.modeChangePending && AppState.liveState == 3);
        assertEquals("4", device(BRIDGE, "av.dewrap.stream2"));
        assertEquals(4, AppState.dewrapMode);
        assertTrue(ShadowLifeManager.isStreaming(BRIDGE));
    }

    @Test
    public void pairCameraStreamsItsMjpegProfileAndChangesItsResolution() {
        openLive(DOOR, DOOR_DUID, "IC-6220DC", "Entrance", "door-6220");
        assertTrue(ShadowLifeManager.isStreaming(DOOR));
        Button resolution = (Button) view(R.id.ic_live_resolution);
        // The pair camera starts at 640x360 and toggles to 1280x720 under the MJPEG profile key,
        // the reverse of CAM's change.
        assertEquals("640x360", resolution.getText().toString());
        resolution.performClick();
        until(() -> !AppLog.resolutionChange && AppState.liveState == 3);
        assertEquals("1280x720", device(DOOR, "av.prof.mjpeg.1.resolution"));
        assertEquals("1280x720", resolution.getText().toString());
        assertTrue(ShadowLifeManager.isStreaming(DOOR));
        // back from another app it is not reconnected by itself: refresh is offered
        controller.pause();
        until(() -> !ShadowLifeManager.isConnected(DOOR));
        controller.resume();
        until(() -> view(R.id.ic_live_refresh).getVisibility() == View.VISIBLE);
        view(R.id.ic_live_refresh).performClick();
        until(() -> AppState.liveState == 3);
    }

    @Test
    public void swipeOnTheVideoPansAndTilts() throws Exception {
        openLive(CAM, CAM_DUID, "IC-3140W", "Living Room", "1234");
        View video = view(R.id.ic_live_video);
        // the first frame's size scales the picture (posted); a swipe before that would drag it
        until(() -> ((live_OwnTextureView) video).getBmpWidth() == 320);
        ShadowLifeManager.awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();
        // All three events share downTime t, and the finger moves 200 px down, from (100,100) to
        // (100,300), over 50 ms. The PTZ control becoming visible marks that the swipe was taken.
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        until(() -> view(R.id.ic_live_ptz).getVisibility() == View.VISIBLE);
        // a swipe down moves the picture down: the camera tilts up (move 0)
        assertEquals(-1, tilt(CAM));
    }

    @Test
    public void talkBackSendsTheMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read blocks 20 ms and reports the full buffer filled, which gives talk-back a
        // steady microphone stream.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(20);
                return sizeInBytes;
            }
        });
        openLive(CAM, CAM_DUID, "IC-3140W", "Living Room", "1234");
        View mic = view(R.id.ic_live_mic);
        mic.performClick();
        // The mic button stays disabled while talk-back starts. The wait needs it enabled again
        // and at least 3 * 3200 = 9600 bytes counted for the camera.
        assertTrue(!mic.isEnabled());
        until(() -> mic.isEnabled() && ShadowLifeManager.audioBytes(CAM) >= 3 * 3200);
        mic.performClick();
        until(mic::isEnabled);
        // After the second click stops talk-back, the count is sampled and must not grow over the
        // next 200 ms.
        long sent = ShadowLifeManager.audioBytes(CAM);
        SystemClock.sleep(200);
        assertEquals(sent, ShadowLifeManager.audioBytes(CAM));
        // The custom source is static, so it is cleared to keep it out of later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void eventListShowsTheCameraEventsAndOpensOne() {
        openLive(CAM, CAM_DUID, "IC-3140W", "Living Room", "1234");
        view(R.id.ic_event).performClick();
        // Three events are expected. Row 0 holds the newest one, 180733.avi.
        until(() -> EventPage.getInstance() != null && view(R.id.ic_event_list) != null
                && ((ListView) view(R.id.ic_event_list)).getCount() == 3);
        ListView list = (ListView) view(R.id.ic_event_list);
        // newest first: row 0 is the last event of the list
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2025/06/13 18:07:33", ((TextView) row.findViewById(R.id.ic_date)).getText().toString());
        assertEquals("180733.avi", ((TextView) row.findViewById(R.id.ic_file_name)).getText().toString());

        list.performItemClick(row, 0, 0);
        // The expected name joins the MAC's last six characters, 003140, to the event's file name,
        // under EventAvi in the files directory.
        File clip = new File(activity.getFilesDir(), "EventAvi/003140-180733.avi");
        until(() -> clip.length() > 0 && view(R.id.play_avi_layout).isShown());
        assertEquals("2025/06/13 18:07:33", ((TextView) view(R.id.play_avi_layout).findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void settingsChangeTheCameraAndAnEmptyNameIsRefused() {
        openLive(CAM, CAM_DUID, "IC-3140W", "Living Room", "1234");
        // The settings page opens from the right top-bar button and counts as shown once its name
        // row is visible.
        openPage(R.id.m_main_frame_top_btn_right, R.id.ic_edit_ipcam_name);

        view(R.id.ic_edit_ipcam_name).performClick();
        until(() -> shownDialog() != null);
        Dialog dialog = shownDialog();
        // Done with the name left empty must show m_device_name_empty in the dialog's error field
        // and keep the dialog open.
        dialog.findViewById(R.id.ic_done).performClick();
        assertEquals(activity.getString(R.string.m_device_name_empty),
                ((TextView) dialog.findViewById(R.id.ic_settings_password_error)).getText().toString());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.ic_settings_new_name)).setText("Porch");
        dialog.findViewById(R.id.ic_done).performClick();
        // A new name must reach both the device's basic.name and the saved record.
        until(() -> "Porch".equals(device(CAM, "basic.name")) && "Porch".equals(stored(CAM).name));

        // Each toggle writes one key on the device, and the test expects 3 for flip, 1 for IR, 0
        // for motion detection and 1 for privacy.
        view(R.id.ic_flip).performClick();
        until(() -> "3".equals(device(CAM, "av.common.flip")));
        view(R.id.ic_settings_show_night_button).performClick();
        until(() -> "1".equals(device(CAM, "feature.ir.ctrl")));
        view(R.id.ic_settings_show_md_button).performClick();
        until(() -> "0".equals(device(CAM, "events.md.enable")));
        view(R.id.ic_settings_private_button).performClick();
        until(() -> "1".equals(device(CAM, "feature.privacy.enable")));

        view(R.id.ic_edit_ipcam_passwd).performClick();
        // The name dialog may still be the latest dialog, so the password dialog is told apart by
        // identity.
        until(() -> shownDialog() != null && shownDialog() != dialog);
        Dialog password = shownDialog();
        ((EditText) password.findViewById(R.id.ic_settings_new_password)).setText("garden-gate");
        ((EditText) password.findViewById(R.id.ic_settings_cnew_password)).setText("garden-gate");
        password.findViewById(R.id.ic_done).performClick();
        // With new and confirm equal, the password must reach both the device and the saved
        // record.
        until(() -> "garden-gate".equals(device(CAM, "password")) && "garden-gate".equals(stored(CAM).password));
    }

    @Test
    public void advancedPageRebootsAndTheResultReachesTheCaller() {
        openLive(CAM, CAM_DUID, "IC-3140W", "Living Room", "1234");
        openPage(R.id.m_main_frame_top_btn_right, R.id.ic_layout_advance);
        openPage(R.id.ic_layout_advance, R.id.ic_advance_reboot);
        // The firmware label must read the fw_version string followed by " 1.2.05".
        assertEquals(activity.getString(R.string.fw_version) + " 1.2.05", ((TextView) view(R.id.ic_advance_fw_version)).getText().toString());
        view(R.id.ic_advance_reboot).performClick();
        until(() -> shownDialog() instanceof AlertDialog);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(activity::isFinishing);
        // A confirmed reboot finishes with result 98 and an intent under the same extra key whose
        // JSON contains the camera's DUID.
        assertEquals(98, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("com.garmetra.edilife.mainactivity.switch.data").contains(CAM_DUID));
    }

    @Test
    public void advancedPageFindsNewFirmwareAndResets() {
        openLive(BRIDGE, BRIDGE_DUID, "IC-5170SC", "Hallway Bridge", "bridge-5170");
        openPage(R.id.m_main_frame_top_btn_right, R.id.ic_layout_advance);
        openPage(R.id.ic_layout_advance, R.id.ic_advance_reset);
        view(R.id.ic_advance_check_fw).performClick();
        until(() -> shownDialog() instanceof AlertDialog);
        // After the check, the label is expected to end with "2.0.11 (2.0.14)". The negative
        // button dismisses the firmware prompt.
        assertTrue(((TextView) view(R.id.ic_advance_fw_version)).getText().toString().endsWith("2.0.11 (2.0.14)"));
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        view(R.id.ic_advance_reset).performClick();
        until(() -> shownDialog() instanceof AlertDialog);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(activity::isFinishing);
        // A confirmed reset finishes with result 97, removes the saved record and leaves the
        // bridge's password at "1234".
        assertEquals(97, shadowOf(activity).getResultCode());
        assertEquals(null, stored(BRIDGE));
        assertEquals("1234", device(BRIDGE, "password"));
    }
}
