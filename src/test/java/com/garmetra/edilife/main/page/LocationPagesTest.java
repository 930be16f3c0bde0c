/*
 * Covers the pages reached when home browses by location: adding a location with a name, colour
 * and devices; edit mode with rename, recolour, reorder and delete; and moving a device between
 * locations. Locations are read back from AppPreferences, and each device's location id from the
 * database through HomePages.stored. The stored list starts with one living-room location, so tile
 * 0 is that location and tile 1 is the next one or the add tile. Data is stored before start so
 * the pages show it when they open.
 */
package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.device.model.LocationList;
import app.dialog.LocationColorDialog;
import app.dialog.LocationNameDialog;
import util.AppPreferences;

/** The location pages, reached from the home page browsing by location. */
@RunWith(RobolectricTestRunner.class)
public class LocationPagesTest {

    @Rule
    public final HomePages main = new HomePages();
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private void start() throws InterruptedException {
        // Start mode 1, set before start, makes home open on the location list instead of the
        // device list.
        AppPreferences.setStartMode(app, 1);
        activity = main.start();
    }

    private static View row(RecyclerView list, int position) {
        // A holder exists only for a row that has been laid out; otherwise it is null and this
        // throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView tiles() {
        return HomePages.current(activity).findViewById(R.id.m_location_list_lst_view);
    }

    private void done() {
        // The top bar's right button: Done on the edit pages, and the + button on a location's
        // device list.
        HomePages.click(activity, R.id.m_main_frame_top_btn_right);
    }

    /**
     * Any value other than 9 taps red. The tests read the stored background back as 9 after blue
     * and 2 after red.
     */
    private static void pickColor(int which) {
        LocationColorDialog colors = (LocationColorDialog) ShadowDialog.getLatestDialog();
        (which == 9 ? colors.blueLayout : colors.redLayout).performClick();
    }

    @Test
    public void addedLocationKeepsNameColourAndDevicesAndShowsInTheList() throws Exception {
        HomePages.save(app, "74DA38000001", "Hall camera", 1, "");
        HomePages.save(app, "74DA38000002", "Heater plug", 2, "");
        start();
        // the tile after the last location adds one; Done keeps an empty name from being saved
        row(tiles(), 1).performClick();
        HomePages.idle();
        Location_AddPage add = (Location_AddPage) HomePages.current(activity);
        done();
        assertTrue(HomePages.current(activity) instanceof Location_AddPage);
        // Still only the starting location: nothing was saved while the name was empty.
        assertEquals(1, AppPreferences.getLocations(app).location.size());

        ((EditText) add.findViewById(R.id.m_location_add_edt_name)).setText("Kitchen");
        add.findViewById(R.id.m_location_add_lay_color).performClick();
        pickColor(9);
        // Row 1 of the add page's device list is the heater plug, the second device saved; the
        // camera at row 0 is left unselected.
        row(add.findViewById(R.id.m_location_add_lst_view), 1).performClick();
        done();

        LocationList saved = AppPreferences.getLocations(app);
        assertEquals(2, saved.location.size());
        LocationList.Location2 kitchen = saved.location.get(1);
        assertEquals("Kitchen", kitchen.name);
        assertEquals(9, kitchen.background);
        // The plug now carries the new location's id, while the untouched camera keeps its empty
        // location.
        assertEquals(kitchen.id, HomePages.stored(app, "74DA38000002").location);
        assertEquals("", HomePages.stored(app, "74DA38000001").location);

        // back on the list: two locations and the "add" tile
        assertEquals(3, tiles().getAdapter().getItemCount());
        assertEquals("Kitchen", ((TextView) row(tiles(), 1).findViewById(R.id.m_location_list_item_txt_name)).getText().toString());
    }

    @Test
    public void editModeRenamesRecoloursMovesAndDeletesLocations() throws Exception {
        // The garage is added to the stored list before start, giving the living room at 0 and the
        // garage at 1.
        LocationList list = AppPreferences.getLocations(app);
        LocationList.Location2 garage = list.new Location2();
        garage.name = "Garage";
        AppPreferences.addLocation(app, list, garage);
        start();
        Location_ListPage page = (Location_ListPage) HomePages.current(activity);
        RecyclerView tiles = tiles();
        HomePages.click(activity, R.id.m_main_frame_top_btn_edit);
        // Edit mode shows only the two locations; the add tile counted in the other test is
        // absent.
        assertEquals(2, tiles.getAdapter().getItemCount());

        // In edit mode a tap on a card opens the name dialog rather than the location's devices.
        row(tiles, 1).findViewById(R.id.m_location_list_item_lay_card).performClick();
        LocationNameDialog name = (LocationNameDialog) ShadowDialog.getLatestDialog();
        name.nameInput.setText("Workshop");
        name.colorLayout.performClick();
        pickColor(2);
        name.doneButton.performClick();
        HomePages.idle();
        LocationList.Location2 edited = AppPreferences.getLocations(app).location.get(1);
        assertEquals("Workshop", edited.name);
        assertEquals(2, edited.background);

        // onMove is called straight on the page's touch callback, as a drag from row 1 to row 0
        // would call it. The new order is stored at once, before any idle.
        page.touchCallback.onMove(tiles, tiles.findViewHolderForAdapterPosition(1), tiles.findViewHolderForAdapterPosition(0));
        assertEquals("Workshop", AppPreferences.getLocations(app).location.get(0).name);

        HomePages.idle();
        // Delete icons show in edit mode. After the move, row 0 is Workshop, so Workshop is what
        // gets deleted.
        assertEquals(View.VISIBLE, row(tiles, 0).findViewById(R.id.m_location_list_item_img_delete).getVisibility());
        row(tiles, 0).findViewById(R.id.m_location_list_item_img_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomePages.idle();
        LocationList left = AppPreferences.getLocations(app);
        assertEquals(1, left.location.size());
        // Only the starting living room remains.
        assertEquals(activity.getString(R.string.m_living_room), left.location.get(0).name);
    }

    @Test
    public void deviceMovesFromOneLocationToAnother() throws Exception {
        LocationList list = AppPreferences.getLocations(app);
        LocationList.Location2 livingRoom = list.location.get(0);
        LocationList.Location2 garage = list.new Location2();
        garage.name = "Garage";
        AppPreferences.addLocation(app, list, garage);
        // The camera starts in the living room, not in the garage.
        HomePages.save(app, "74DA38000001", "Hall camera", 1, livingRoom.id);
        start();
        // the garage's devices, then its + button
        row(tiles(), 1).performClick();
        HomePages.idle();
        // Done here is the garage's + button, which opens the page for choosing its devices.
        done();

        RecyclerView devices = HomePages.current(activity).findViewById(R.id.m_location_add_dev_lst_view);
        // one device and the "add device" row
        assertEquals(2, devices.getAdapter().getItemCount());
        // Tapping the only device and then Done assigns the camera to the garage.
        row(devices, 0).performClick();
        done();
        assertEquals(garage.id, HomePages.stored(app, "74DA38000001").location);

        // the device was bound as selected in its own location: a tap there unassigns it
        done();
        row((RecyclerView) HomePages.current(activity).findViewById(R.id.m_location_add_dev_lst_view), 0).performClick();
        done();
        // The location is empty again: the camera now belongs to no location.
        assertEquals("", HomePages.stored(app, "74DA38000001").location);
    }
}
