/*
 * Drives MainActivity through the HomePages rule, which starts it and can store devices
 * beforehand, and checks where each way in leads. The splash ends on the home page, or on a dialog
 * when there is no active network. A push bundle goes straight to the device's page. A tap on a
 * home list row starts the camera or plug activity, and the list reads back that activity's
 * result. Every started intent carries a device status as JSON under SWITCH_DATA, which status()
 * turns back into a DeviceStatusRequest.
 */
package com.garmetra.edilife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.main.page.HomePages;
import com.garmetra.edilife.main.page.Location_DevListPage;
import com.garmetra.edilife.main.page.MainFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Extra key under which MainActivity passes a device's status as JSON to a device page, and
     * under which the plug page hands its state back.
     */
    private static final String SWITCH_DATA = "com.garmetra.edilife.mainactivity.switch.data";

    @Rule
    public final HomePages main = new HomePages();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void splashLeadsToTheHomePage() throws Exception {
        MainActivity activity = main.start();
        // The home fragment is found by its class name used as tag, and the welcome web view is
        // gone once the splash is done.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()));
        assertEquals(null, activity.findViewById(R.id.m_wellcome_web_view));
    }

    @Test
    public void noNetworkShowsTheDialogAndNoHomePage() throws Exception {
        // With no active network the start stops at a dialog, and no home fragment is added.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = main.start();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void notificationOpensTheDevicePage() throws Exception {
        HomePages.save(app, "02A0C1002101", "Desk Lamp", 2, "");
        Bundle gcm = new Bundle();
        // The push bundle names the device in lower case, while it was saved in upper case; the
        // started page still gets the saved MAC.
        gcm.putString("devid", "02a0c1002101");
        MainActivity activity = main.start(new Intent().putExtra("GCM", gcm));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.garmetra.edilife.smartplug.HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra(SWITCH_DATA).contains("02A0C1002101"));
    }

    private static DeviceStatusRequest status(Intent intent) {
        return JsonUtils.parseJson(intent.getStringExtra(SWITCH_DATA), DeviceStatusRequest.class);
    }

    /** Taps a row of the home device list; returns the activity that MainActivity started for it. */
    private static Intent open(MainActivity activity, RecyclerView list, int position) {
        // The click goes to the row's item layout, not to the row itself. HomePages.idle lets
        // MainActivity handle the click before the started intent is read, and that intent is null
        // when nothing was started.
        list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.m_location_dev_list_page_item_lay_item).performClick();
        HomePages.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deviceRowOpensTheCameraOrPlugPageWhoseResultTheListTakes() throws Exception {
        // The third argument picks the page that opens: 3 opens the camera activity, 2 the plug
        // activity.
        HomePages.save(app, "74DA38000001", "Hall camera", 3, "");
        HomePages.save(app, "74DA38000002", "Heater plug", 2, "");
        MainActivity activity = main.start();
        Location_DevListPage page = (Location_DevListPage) HomePages.current(activity);
        RecyclerView list = page.findViewById(R.id.m_location_dev_list_lst_view);

        Intent camera = open(activity, list, 0);
        // While a row's page is open the list keeps that row as selected; a result resets the
        // selection to -1.
        assertEquals(0, page.getSeledIndex());
        assertEquals(com.garmetra.edilife.ipcam.HomeActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("uid-74DA38000001", status(camera).duid);
        // the camera page hands its launch intent back with 98 after a reboot: the row waits
        shadowOf(activity).receiveResult(camera, 98, camera);
        HomePages.idle();
        assertEquals(-1, page.getSeledIndex());
        assertEquals(activity.getString(R.string.m_waitting), ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.m_location_dev_list_page_item_txt_info)).getText().toString());

        // the plug page hands back its power state, which the next open carries
        Intent plug = open(activity, list, 1);
        // The row waiting on the camera no longer blocks opening another row.
        assertEquals(com.garmetra.edilife.smartplug.HomeActivity.class.getName(), plug.getComponent().getClassName());
        // The state is put on the launch intent itself, which is then handed back as the result
        // data.
        plug.putExtra(SWITCH_DATA, "{\"duid\":\"uid-74DA38000002\",\"power\":1}");
        shadowOf(activity).receiveResult(plug, Activity.RESULT_OK, plug);
        HomePages.idle();
        assertEquals(-1, page.getSeledIndex());
        // Opening the same row again carries the power the plug page handed back, 1, in its
        // status.
        DeviceStatusRequest again = status(open(activity, list, 1));
        assertEquals("uid-74DA38000002", again.duid);
        assertEquals(1, again.power);
    }
}
