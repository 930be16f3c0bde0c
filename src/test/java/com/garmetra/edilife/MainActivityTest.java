package com.garmetra.edilife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.main.page.MainFragment;

import app.device.store.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.sdk.ShadowLifeManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // the host's part: the welcome page has loaded; the splash then waits 3 s
        WebView welcome = activity.findViewById(R.id.m_wellcome_web_view);
        shadowOf(welcome).getWebViewClient().onPageFinished(welcome, null);
        Thread.sleep(3300);
        ShadowLifeManager.awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ShadowLifeManager.reset();
        if (DatabaseManager.instance != null) DatabaseManager.instance.close();
        DatabaseManager.instance = null;
    }

    @Test
    public void splashLeadsToTheHomePage() throws Exception {
        MainActivity activity = start(new Intent());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()));
        assertEquals(null, activity.findViewById(R.id.m_wellcome_web_view));
    }

    @Test
    public void noNetworkShowsTheDialogAndNoHomePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        MainActivity activity = start(new Intent());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void notificationOpensTheDevicePage() throws Exception {
        DeviceInfo plug = new DeviceInfo();
        plug.mac = "02A0C1002101";
        plug.duid = "02A0C1002101";
        plug.username = "admin";
        plug.password = "plug2101";
        plug.modelName = "SP-2101W";
        plug.deviceType = 2;
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveDevice(plug);
        Bundle gcm = new Bundle();
        gcm.putString("devid", "02a0c1002101");
        MainActivity activity = start(new Intent().putExtra("GCM", gcm));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.garmetra.edilife.smartplug.HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("com.garmetra.edilife.mainactivity.switch.data").contains("02A0C1002101"));
    }
}
