package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class Location_DevListPageTest {

    private final AppCompatActivity activity = HomePages.activity();

    @After
    public void tearDown() {
        HomePages.closeDatabase();
    }

    private static RecyclerView list(Location_DevListPage page) {
        return page.findViewById(R.id.m_location_dev_list_lst_view);
    }

    @Test
    public void tapOpensCameraOrPlugThroughMainActivityBroadcasts() {
        HomePages.save(activity, "74DA38000001", "Hall camera", 3, "");
        HomePages.save(activity, "74DA38000002", "Heater plug", 2, "");
        List<Intent> sent = HomePages.record(activity,
                "com.garmetra.edilife.mainactivity.callback.action.show.ipcam",
                "com.garmetra.edilife.mainactivity.callback.action.show.smartplug");
        Location_DevListPage page = HomePages.show(activity, new Location_DevListPage(activity));
        RecyclerView list = list(page);

        list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.m_location_dev_list_page_item_lay_item).performClick();
        assertEquals(0, page.getSeledIndex());
        // the plug page hands back its power state, which the next open carries
        Intent back = new Intent();
        back.putExtra("com.garmetra.edilife.mainactivity.switch.data", "{\"duid\":\"uid-74DA38000002\",\"power\":1}");
        page.setActBackStatus(back);
        HomePages.idle();
        assertEquals(-1, page.getSeledIndex());
        list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.m_location_dev_list_page_item_lay_item).performClick();
        HomePages.idle();

        assertEquals(2, sent.size());
        assertEquals("com.garmetra.edilife.mainactivity.callback.action.show.ipcam", sent.get(0).getAction());
        assertEquals("com.garmetra.edilife.mainactivity.callback.action.show.smartplug", sent.get(1).getAction());
        DeviceStatusRequest camera = (DeviceStatusRequest) JsonUtils.parseJson(
                sent.get(0).getStringExtra("com.garmetra.edilife.mainactivity.switch.data"), DeviceStatusRequest.class);
        DeviceStatusRequest plug = (DeviceStatusRequest) JsonUtils.parseJson(
                sent.get(1).getStringExtra("com.garmetra.edilife.mainactivity.switch.data"), DeviceStatusRequest.class);
        assertEquals("uid-74DA38000001", camera.duid);
        assertEquals("uid-74DA38000002", plug.duid);
        assertEquals(1, plug.power);
    }
}
