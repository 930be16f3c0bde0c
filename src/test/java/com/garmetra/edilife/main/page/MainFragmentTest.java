/*
 * Checks the home page's two browsing modes and its new-device dot. With no start mode set, home
 * opens on one list of all saved devices with no location attached. The menu's Mode entry switches
 * to the location list, whose tiles open a device list for a single location. The second test
 * starts in location mode on a connected Wi-Fi network with no devices saved, and waits in real
 * time for the periodic search to find one.
 */
package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.device.model.LocationList;
import stubs.sdk.ShadowLifeManager;
import util.AppPreferences;

/** Home: MainActivity's MainFragment. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Rule
    public final HomePages main = new HomePages();
    private final Context app = RuntimeEnvironment.getApplication();

    private static int rows(View page, int listId) {
        // Counts through the adapter, so rows that are not laid out still count.
        return ((RecyclerView) page.findViewById(listId)).getAdapter().getItemCount();
    }

    @Test
    public void homeBrowsesByLocationOrAsOneList() throws Exception {
        // The living room is the location the stored list starts with.
        LocationList.Location2 livingRoom = AppPreferences.getLocations(app).location.get(0);
        HomePages.save(app, "74DA38000001", "Hall camera", 1, livingRoom.id);
        HomePages.save(app, "74DA38000002", "Heater plug", 2, "");

        MainActivity activity = main.start();
        Location_DevListPage devices = (Location_DevListPage) HomePages.current(activity);
        // No location data: the list holds every saved device, assigned or not, hence 2.
        assertNull(devices.getLocationData());
        assertEquals(2, rows(devices, R.id.m_location_dev_list_lst_view));

        // the menu's Mode entry switches to browsing by location
        HomePages.menu(activity, R.id.m_main_menu_dlg_lay_mode);
        Location_ListPage locations = (Location_ListPage) HomePages.current(activity);
        ((RecyclerView) locations.findViewById(R.id.m_location_list_lst_view)).findViewHolderForAdapterPosition(0)
                .itemView.performClick();
        HomePages.idle();
        devices = (Location_DevListPage) HomePages.current(activity);
        // The tile opened the living room, which holds only the camera; the plug with an empty
        // location is left out.
        assertEquals(livingRoom.id, devices.getLocationData().id);
        assertEquals(1, rows(devices, R.id.m_location_dev_list_lst_view));
    }

    @Test
    public void newDeviceDotShowsWhenTheSearchFindsAnUnsavedDevice() throws Exception {
        // A connected Wi-Fi network is made the active one before start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppPreferences.setStartMode(app, 1);
        MainActivity activity = main.start();
        View dot = activity.findViewById(R.id.m_main_frame_top_txt_new_notify);
        // Hidden until the search has run.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // the scan timer's first search runs 2 s after the home page came up
        for (int i = 0; i < 50 && dot.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLifeManager.awaitIdle();
            HomePages.idle();
        }
        assertEquals(View.VISIBLE, dot.getVisibility());
    }
}
