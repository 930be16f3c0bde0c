package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.device.model.LocationList;
import stubs.sdk.ShadowLifeManager;
import util.AppPreferences;

import static org.robolectric.Shadows.shadowOf;

/** Home, hosted the way MainActivity.addHomeFragment adds it into m_lay_root. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private final ActivityController<AppCompatActivity> controller =
            Robolectric.buildActivity(AppCompatActivity.class).setup();
    private final AppCompatActivity activity = controller.get();

    @After
    public void tearDown() {
        // onPause stops the scan timer
        controller.pause().stop().destroy();
        ShadowLifeManager.reset();
        HomePages.closeDatabase();
    }

    private MainFragment start(int mode) {
        AppPreferences.setStartMode(activity, mode);
        FrameLayout root = new FrameLayout(activity);
        root.setId(R.id.m_lay_root);
        activity.setContentView(root);
        MainFragment home = new MainFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.m_lay_root, home, MainFragment.class.getName()).commitNow();
        HomePages.idle();
        return home;
    }

    private static View current(MainFragment home) {
        return ((ViewFlipper) home.getView().findViewById(R.id.m_main_frame_lay_page)).getCurrentView();
    }

    private static int rows(View page, int listId) {
        return ((RecyclerView) page.findViewById(listId)).getAdapter().getItemCount();
    }

    @Test
    public void homeBrowsesByLocationOrAsOneList() {
        LocationList.Location2 livingRoom = AppPreferences.getLocations(activity).location.get(0);
        HomePages.save(activity, "74DA38000001", "Hall camera", 1, livingRoom.id);
        HomePages.save(activity, "74DA38000002", "Heater plug", 2, "");

        MainFragment home = start(0);
        Location_DevListPage devices = (Location_DevListPage) current(home);
        assertNull(devices.getLocationData());
        assertEquals(2, rows(devices, R.id.m_location_dev_list_lst_view));

        // the menu's Mode entry: MainActivity.onModeChange toggles the pref and refreshes
        AppPreferences.setStartMode(activity, 1);
        home.refreshLayout();
        HomePages.idle();
        Location_ListPage locations = (Location_ListPage) current(home);
        ((RecyclerView) locations.findViewById(R.id.m_location_list_lst_view)).findViewHolderForAdapterPosition(0)
                .itemView.performClick();
        HomePages.idle();
        devices = (Location_DevListPage) current(home);
        assertEquals(livingRoom.id, devices.getLocationData().id);
        assertEquals(1, rows(devices, R.id.m_location_dev_list_lst_view));
    }

    @Test
    public void addPageKeepsAnEmptyNameFromBeingSaved() {
        MainFragment home = start(1);
        Location_ListPage locations = (Location_ListPage) current(home);
        // the tile after the last location adds one
        ((RecyclerView) locations.findViewById(R.id.m_location_list_lst_view)).findViewHolderForAdapterPosition(1)
                .itemView.performClick();
        HomePages.idle();
        assertTrue(current(home) instanceof Location_AddPage);

        home.onAddPressed();
        HomePages.idle();
        assertTrue(current(home) instanceof Location_AddPage);
        assertEquals(1, AppPreferences.getLocations(activity).location.size());
    }

    @Test
    public void newDeviceDotShowsWhenTheSearchFindsAnUnsavedDevice() throws Exception {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainFragment home = start(1);
        // as MainActivity: device answers go to the home page on the SDK's thread
        LifeManager.getInstance().setLifeCallbackListener(new LifeManager.LifeCallbackListener() {
            public void onMainEvent(String devid, int job, int customId, byte[] data, int len, int ret) {
                home.onLiveData(devid, job, customId, data, len, ret);
            }
            public void onVideoFrame(String m, byte[] d, int s, int f, int id, int w, int h, long t) {}
            public void onAudioData(String m, byte[] d, int s, int f, long t) {}
        });
        View dot = home.getView().findViewById(R.id.m_main_frame_top_txt_new_notify);
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // the scan timer's first search runs after 2 s
        for (int i = 0; i < 50 && dot.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLifeManager.awaitIdle();
            HomePages.idle();
        }
        assertEquals(View.VISIBLE, dot.getVisibility());
    }
}
