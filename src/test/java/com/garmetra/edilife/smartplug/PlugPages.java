/*
 * Builds a plug test fixture. The constructor saves a DeviceInfo through DatabaseManager, starts
 * HomeActivity with a DeviceStatusRequest as JSON under the switch-data extra, and finds the
 * MainFragment by its class-name tag. Tests then press buttons through open and back: each waits
 * with until for the fragment's pageFlipper to show another view, then calls the animation
 * callbacks itself. run pumps ShadowLifeManager and the main looper between steps. close must come
 * last, because it tears the activity down and closes and clears the shared DatabaseManager
 * instance.
 */
package com.garmetra.edilife.smartplug;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garmetra.edilife.common.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;
import app.device.store.DeviceInfo;
import app.mainframe.MainFragment;
import stubs.sdk.ShadowLifeManager;

/** Test helpers: a stand-in plug saved in the database and opened the way MainActivity opens it. */
class PlugPages {

    static final String PLUG = "02A0C1002101", BEDROOM = "02A0C1002110";

    final ActivityController<HomeActivity> controller;
    final MainFragment fragment;

    /** The SP-2101W, on freshly loaded stand-in devices. */
    PlugPages() {
        this(true, PLUG, "Desk Lamp", "plug2101", "SP-2101W", "127.0.0.13");
    }

    /** reset: the stand-in's devices are loaded afresh first, else they keep what was set on them. */
    PlugPages(boolean reset, String mac, String name, String password, String model, String ip) {
        if (reset) ShadowLifeManager.reset();
        DeviceInfo d = new DeviceInfo();
        d.mac = mac;
        // the id AddDevicePage stores for a plug below protocol 50000: its MAC and a random number
        d.duid = mac + 523417;
        d.name = name;
        d.username = "admin";
        d.password = password;
        d.modelName = model;
        d.deviceType = 2;
        d.vendor = "GARMETRA";
        d.pnv = 2;
        d.lanIp = ip;
        d.lanPort = 80;
        // The device is saved before the activity is built, so it is already stored when setup()
        // runs the activity's creation with a request that names it only by duid.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveDevice(d);
        DeviceStatusRequest request = new DeviceStatusRequest();
        request.duid = d.duid;
        request.clickEvent = 0;
        request.event = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonUtils.toJson(request));
        // setup() takes the activity through create, start and resume, so the fragment below is
        // already attached.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // findFragmentByTag gives null when no fragment carries that tag, and every page helper
        // below then fails on fragment.
        fragment = (MainFragment) controller.get().getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
    }

    /** Lets the stand-in, the command thread and the main looper run for about ms milliseconds. */
    static void run(long ms) {
        // The limit is wall-clock time, not looper time, and the loop body runs at least once even
        // when ms is 0.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLifeManager.awaitIdle();
            // Each pass moves the main looper's clock 100 ms and sleeps 20 ms for real. run(300)
            // therefore makes at most about 15 passes and can move the looper clock up to about
            // 1.5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Polls done between short runs for up to 15 s of wall time, then fails with "timed out". When
     * done already holds, only the final run(300) happens, which lets work started by the change
     * settle.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(50);
        }
        run(300);
    }

    /**
     * Robolectric's ViewAnimator switches pages without running their animations, so the test
     * calls what the fragment's animation listeners call once the switch is seen.
     */
    View open(View button) {
        // The page is compared by identity, so a switch counts only once pageFlipper shows a
        // different View object.
        View from = page();
        button.performClick();
        until(() -> page() != from);
        // Start is called before end, in the order the listeners would see them; run(300) then
        // lets what the end callback starts finish.
        fragment.onInAnimationStart();
        fragment.onInAnimationEnd();
        run(300);
        return page();
    }

    /** Presses a button that makes the page go back, as left buttons and saves do. */
    View back(View button) {
        View from = page();
        button.performClick();
        until(() -> page() != from);
        // These are the out-animation callbacks, matching a page going back rather than the
        // in-animation calls in open.
        fragment.onOutAnimationStart();
        fragment.onOutAnimationEnd();
        run(300);
        return page();
    }

    String text(int id) {
        // Looks only in the page now shown: an id on another page gives null from findViewById.
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    static String device(String key) {
        // Always reads the PLUG device, whatever mac this fixture was built with.
        return ShadowLifeManager.deviceValue(PLUG, key);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        // which is one of the DialogInterface button constants that getButton takes.
        dialog().getButton(which).performClick();
        run(300);
    }

    View page() {
        return fragment.pageFlipper.getCurrentView();
    }

    void close() {
        // The isDestroyed check lets close run after the activity was already destroyed without
        // driving its lifecycle a second time.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        // The static instance is closed, then set to null, so no later fixture holds a closed
        // database.
        if (DatabaseManager.instance != null) DatabaseManager.instance.close();
        DatabaseManager.instance = null;
    }
}
