/*
 * Starts home on its device list with three saved devices, reorders and deletes on
 * Location_DevListEditPage, then checks the saved order and the delete broadcast. Trace: camera,
 * heater plug, lamp plug; onMove from 0 to 2 gives heater plug, lamp plug, camera. Deleting row 0
 * then removes the heater plug, leaving lamp plug and camera, which Done saves.
 */
package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.store.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class Location_DevListEditPageTest {

    @Rule
    public final HomePages main = new HomePages();

    @Test
    public void devicesAreReorderedAndDeletedThenSaved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HomePages.save(app, "74DA38000001", "Hall camera", 1, "");
        HomePages.save(app, "74DA38000002", "Heater plug", 2, "");
        HomePages.save(app, "74DA38000003", "Lamp plug", 2, "");
        // Registered before start so the delete broadcast is kept; its DUID extra names the
        // removed device.
        List<Intent> deleted = HomePages.record(app, "com.garmetra.edilife.mainactivity.callback.action.delete.dev");
        MainActivity activity = main.start();
        // Edit on the home bar swaps the device list for its edit page.
        HomePages.click(activity, R.id.m_main_frame_top_btn_edit);
        Location_DevListEditPage page = (Location_DevListEditPage) HomePages.current(activity);
        RecyclerView list = page.findViewById(R.id.m_location_devs_list_edit_lst_view);

        // onMove is called directly on the callback, as a drag from row 0 to row 2 would call it.
        page.swipeCallback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        HomePages.idle();
        list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.m_location_dev_list_edit_item_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the deletion, and the broadcast it sends, take effect before Done.
        HomePages.idle();

        // Done
        HomePages.click(activity, R.id.m_main_frame_top_btn_right);
        List<String> names = new ArrayList<>();
        // The assertion relies on getDevices listing devices in the order Done saved them.
        for (DeviceInfo d : DatabaseManager.getInstance(app).getDevices()) names.add(d.name);
        assertEquals(Arrays.asList("Lamp plug", "Hall camera"), names);
        assertEquals("uid-74DA38000002", deleted.get(0).getStringExtra("DUID"));
    }
}
