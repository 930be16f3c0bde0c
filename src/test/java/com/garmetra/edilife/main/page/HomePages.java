/*
 * A JUnit rule that brings MainActivity up the way a user would, past the welcome page and the
 * splash wait to the home page. After each test it destroys the activity, resets
 * ShadowLifeManager, and closes and drops the DatabaseManager singleton so the next test starts
 * empty. Its static helpers find fragments by class-name tag, read the page the home flipper
 * shows, tap top-bar buttons and menu entries, and run the main looper 400 ms on after each tap.
 * Call save and record before start: saved devices are then on the home page when it appears, and
 * start-up broadcasts are caught.
 */
package com.garmetra.edilife.main.page;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.device.store.DeviceInfo;
import stubs.sdk.ShadowLifeManager;

/**
 * The program started the way a user starts it (MainActivity through its splash to the home
 * page) and torn down after each test; saved devices and a local broadcast recorder.
 */
public class HomePages extends ExternalResource {

    /**
     * Null until start runs, and after() only tears down an activity when this is set. Tests that
     * kept no activity reference of their own reach it through controller.get().
     */
    public ActivityController<MainActivity> controller;

    /** The host's part: the welcome page has loaded; the splash then waits 3 s. */
    public MainActivity start(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        WebView welcome = activity.findViewById(R.id.m_wellcome_web_view);
        // Nothing really loads under Robolectric, so the finish is reported by hand to the
        // WebViewClient the activity installed, with a null URL.
        shadowOf(welcome).getWebViewClient().onPageFinished(welcome, null);
        // A real-time sleep rather than a looper advance, covering the 3 s wait with 300 ms to
        // spare. awaitIdle then lets ShadowLifeManager finish its queued work, and idle() runs
        // what that posted on the main thread.
        Thread.sleep(3300);
        ShadowLifeManager.awaitIdle();
        idle();
        return activity;
    }

    public MainActivity start() throws InterruptedException {
        return start(new Intent());
    }

    @Override
    protected void after() {
        // destroying the activity takes its LocalBroadcastManager receivers away
        if (controller != null) controller.pause().stop().destroy();
        ShadowLifeManager.reset();
        // The singleton is closed and then set to null, so the next getInstance call opens a new
        // one for the next test.
        if (DatabaseManager.instance != null) DatabaseManager.instance.close();
        DatabaseManager.instance = null;
    }

    public static <T> T fragment(MainActivity activity, Class<T> type) {
        // Fragments are added under a tag equal to their class's full name. When none is found the
        // lookup gives null, and the cast passes that null through.
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /** The page the home fragment shows. */
    public static View current(MainActivity activity) {
        // The home fragment's ViewFlipper holds one child per page; getCurrentView is the one on
        // screen.
        return ((ViewFlipper) fragment(activity, MainFragment.class).getView().findViewById(R.id.m_main_frame_lay_page)).getCurrentView();
    }

    /** A tap on a button of the home top bar. */
    public static void click(MainActivity activity, int button) {
        fragment(activity, MainFragment.class).getView().findViewById(button).performClick();
        // Lets the page animations and anything the click posted finish before the caller inspects
        // the result.
        idle();
    }

    /** Opens the home menu (the top left button) and taps one of its entries. */
    public static void menu(MainActivity activity, int entry) {
        click(activity, R.id.m_main_frame_top_btn_left);
        // The left button opens the menu as a dialog, so the latest dialog is the menu, and the
        // entry is found in it by id.
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        idle();
    }

    /** Runs the main thread 400 ms on, past the pages' 300 ms animations. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Stores a device with login admin/1234 and a duid built from the MAC; for example
     * 74DA38000002 gives uid-74DA38000002. Type 2 sets model SP-2101W and any other type IC-5150W.
     * An empty location leaves the device in no location.
     */
    public static DeviceInfo save(Context context, String mac, String name, int type, String location) {
        DeviceInfo d = new DeviceInfo();
        d.mac = mac;
        d.duid = "uid-" + mac;
        d.name = name;
        d.username = "admin";
        d.password = "1234";
        d.modelName = type == 2 ? "SP-2101W" : "IC-5150W";
        d.deviceType = type;
        d.location = location;
        DatabaseManager.getInstance(context).saveDevice(d);
        return d;
    }

    /**
     * Scans every stored device for an exact MAC match and returns null when none matches. Tests
     * use it to read back fields the app wrote, such as location.
     */
    public static DeviceInfo stored(Context context, String mac) {
        for (DeviceInfo d : DatabaseManager.getInstance(context).getDevices()) {
            if (d.mac.equals(mac)) return d;
        }
        return null;
    }

    /**
     * The returned list fills as broadcasts arrive. LocalBroadcastManager delivers through the
     * main looper, so entries only show up once the looper has run, for example in idle().
     */
    public static List<Intent> record(Context context, String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }
}
