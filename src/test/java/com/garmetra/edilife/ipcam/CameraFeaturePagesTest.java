package com.garmetra.edilife.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import stubs.sdk.ShadowLifeManager;

/**
 * The camera's feature pages, opened from the settings and advanced pages of the camera's
 * MainFrame the way the program opens them, on the stand-in camera and smart-bridge camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFeaturePagesTest {

    static final String CAM = HomeActivityTest.CAM, BRIDGE = HomeActivityTest.BRIDGE;

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @Before
    public void setUp() {
        ShadowLifeManager.reset();
        AppLog.resolutionChange = false;
        AppLog.modeChangePending = false;
        AppState.sampleCount = 0;
        AppLog.frameCount = 0;
    }

    @After
    public void tearDown() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** The camera's live view, logged in and streaming; then its settings page. */
    private void openSettings(String mac) {
        boolean cam = mac.equals(CAM);
        DeviceInfo device = new DeviceInfo();
        device.duid = cam ? HomeActivityTest.CAM_DUID : HomeActivityTest.BRIDGE_DUID;
        device.mac = mac;
        device.name = cam ? "Living Room" : "Hallway Bridge";
        device.username = "admin";
        device.password = cam ? "1234" : "bridge-5170";
        device.modelName = cam ? "IC-3140W" : "IC-5170SC";
        device.deviceType = 1;
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveDevice(device);
        DeviceStatusRequest request = new DeviceStatusRequest();
        request.duid = device.duid;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonUtils.toJson3(request));
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
        until(() -> AppState.sampleCount == 3 && AppLog.frameCount > 0);
        openPage(R.id.m_main_frame_top_btn_right, R.id.ic_edit_ipcam_name);
    }

    private void openAdvanced(String mac) {
        openSettings(mac);
        openPage(R.id.ic_layout_advance, R.id.ic_advance_reboot);
    }

    /** Lets the stand-in and the main looper run until the condition holds. */
    private void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + frame().pageFlipper.getCurrentView().getClass().getSimpleName() + " waiting=" + frame().waitingPage.isShown() + dbg(), System.currentTimeMillis() < end);
            ShadowLifeManager.awaitIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String dbg() {
        View v = view(R.id.ic_SD_switch);
        String r = "";
        while (v != null) { r += " " + v.getClass().getSimpleName() + ":" + v.getVisibility(); v = v.getParent() instanceof View ? (View) v.getParent() : null; }
        return r;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private <T> T page(Class<T> type) {
        View page = frame().pageFlipper.getCurrentView();
        return type.isInstance(page) ? type.cast(page) : null;
    }

    private MainFrame frame() {
        return (MainFrame) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Opens a page of the frame and waits until it is in front, its first reply handled. Robolectric
     * switches the flipper without running its animations, so the test calls what the frame's
     * animation listeners call.
     */
    private void openPage(int button, int pageView) {
        View from = frame().pageFlipper.getCurrentView();
        view(button).performClick();
        until(() -> frame().pageFlipper.getCurrentView() != from);
        frame().onNextAnimationStart();
        frame().onNextAnimationEnd();
        until(() -> view(pageView) != null && view(pageView).isShown() && !frame().waitingPage.isShown());
    }

    /** Taps a button that makes the page go back (done, or the left button) and waits until it has. */
    private void back(int button) {
        View from = frame().pageFlipper.getCurrentView();
        view(button).performClick();
        until(() -> frame().pageFlipper.getCurrentView() != from);
        frame().onPreviousAnimationStart();
        frame().onPreviousAnimationEnd();
        until(() -> !frame().waitingPage.isShown());
    }

    private void save() {
        back(R.id.m_main_frame_top_btn_right);
    }

    private static String device(String mac, String key) {
        return ShadowLifeManager.deviceValue(mac, key);
    }

    /** The dialog in front, once its show listener has run. */
    private static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void soundLevelAndPirSensitivityAreSet() {
        openSettings(BRIDGE);
        openPage(R.id.ic_layout_sound, R.id.ic_SD_switch);
        view(R.id.ic_SD_switch).performClick();
        view(R.id.ic_sound_level).performClick();
        Dialog level = shownDialog();
        ((MyWheelView) level.findViewById(R.id.ic_hour_pick)).setCurrentItem(4);
        level.findViewById(R.id.ic_done).performClick();
        assertEquals("4", ((Button) view(R.id.ic_sound_level)).getText().toString());
        save();
        assertEquals("0", device(BRIDGE, "events.sd.enable"));
        assertEquals("1200", device(BRIDGE, "events.sd.level"));

        // the PIR row is shown for IC-6220DC; the bridge has the same PIR keys
        openPage(R.id.ic_lay_pir, R.id.ic_MD_switch);
        view(R.id.ic_MD_switch).performClick();
        view(R.id.ic_motion_sensitivity).performClick();
        shownDialog().findViewById(R.id.layout_high_sen).performClick();
        save();
        assertEquals("0", device(BRIDGE, "events.pir.enable"));
        assertEquals("0", device(BRIDGE, "events.pir.sensitivity.level"));
    }
}
