package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.store.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class Location_DevListEditPageTest {

    private final AppCompatActivity activity = HomePages.activity();

    @After
    public void tearDown() {
        HomePages.closeDatabase();
    }

    @Test
    public void devicesAreReorderedAndDeletedThenSaved() {
        HomePages.save(activity, "74DA38000001", "Hall camera", 1, "");
        HomePages.save(activity, "74DA38000002", "Heater plug", 2, "");
        HomePages.save(activity, "74DA38000003", "Lamp plug", 2, "");
        List<Intent> deleted = HomePages.record(activity, "com.garmetra.edilife.mainactivity.callback.action.delete.dev");
        Location_DevListEditPage page = HomePages.show(activity, new Location_DevListEditPage(activity));
        RecyclerView list = page.findViewById(R.id.m_location_devs_list_edit_lst_view);

        page.swipeCallback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        HomePages.idle();
        list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.m_location_dev_list_edit_item_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomePages.idle();

        // what MainFragment does on Done
        DatabaseManager.getInstance(activity).replaceAllDevices(page.getResult());
        List<String> names = new ArrayList<>();
        for (DeviceInfo d : DatabaseManager.getInstance(activity).getDevices()) names.add(d.name);
        assertEquals(Arrays.asList("Lamp plug", "Hall camera"), names);
        assertEquals("uid-74DA38000002", deleted.get(0).getStringExtra("DUID"));
    }
}
