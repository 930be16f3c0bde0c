package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.device.model.LocationList;
import app.dialog.LocationColorDialog;
import app.dialog.LocationNameDialog;
import util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LocationPagesTest {

    private final AppCompatActivity activity = HomePages.activity();

    @After
    public void tearDown() {
        HomePages.closeDatabase();
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pickColor(int which) {
        LocationColorDialog colors = (LocationColorDialog) ShadowDialog.getLatestDialog();
        (which == 9 ? colors.blueLayout : colors.redLayout).performClick();
    }

    @Test
    public void addedLocationKeepsNameColourAndDevicesAndShowsInTheList() {
        HomePages.save(activity, "74DA38000001", "Hall camera", 1, "");
        HomePages.save(activity, "74DA38000002", "Heater plug", 2, "");
        Location_AddPage add = HomePages.show(activity, new Location_AddPage(activity));

        ((EditText) add.findViewById(R.id.m_location_add_edt_name)).setText("Kitchen");
        add.findViewById(R.id.m_location_add_lay_color).performClick();
        pickColor(9);
        RecyclerView devices = add.findViewById(R.id.m_location_add_lst_view);
        row(devices, 1).performClick();
        add.saveLocation();

        LocationList saved = AppPreferences.getLocations(activity);
        assertEquals(2, saved.location.size());
        LocationList.Location2 kitchen = saved.location.get(1);
        assertEquals("Kitchen", kitchen.name);
        assertEquals(9, kitchen.background);
        assertEquals(kitchen.id, HomePages.stored(activity, "74DA38000002").location);
        assertEquals("", HomePages.stored(activity, "74DA38000001").location);

        RecyclerView tiles = HomePages.show(activity, new Location_ListPage(activity))
                .findViewById(R.id.m_location_list_lst_view);
        // two locations and the "add" tile
        assertEquals(3, tiles.getAdapter().getItemCount());
        assertEquals("Kitchen", ((TextView) row(tiles, 1).findViewById(R.id.m_location_list_item_txt_name)).getText().toString());
    }

    @Test
    public void editModeRenamesRecoloursMovesAndDeletesLocations() {
        LocationList list = AppPreferences.getLocations(activity);
        LocationList.Location2 garage = list.new Location2();
        garage.name = "Garage";
        garage.txtGravity = 17;
        AppPreferences.addLocation(activity, list, garage);
        Location_ListPage page = HomePages.show(activity, new Location_ListPage(activity));
        RecyclerView tiles = page.findViewById(R.id.m_location_list_lst_view);
        page.setEditMode(true);
        HomePages.idle();
        assertEquals(2, tiles.getAdapter().getItemCount());

        row(tiles, 1).findViewById(R.id.m_location_list_item_lay_card).performClick();
        LocationNameDialog name = (LocationNameDialog) ShadowDialog.getLatestDialog();
        name.nameInput.setText("Workshop");
        name.colorLayout.performClick();
        pickColor(2);
        name.doneButton.performClick();
        HomePages.idle();
        LocationList.Location2 edited = AppPreferences.getLocations(activity).location.get(1);
        assertEquals("Workshop", edited.name);
        assertEquals(2, edited.background);

        page.touchCallback.onMove(tiles, tiles.findViewHolderForAdapterPosition(1), tiles.findViewHolderForAdapterPosition(0));
        assertEquals("Workshop", AppPreferences.getLocations(activity).location.get(0).name);

        HomePages.idle();
        row(tiles, 0).findViewById(R.id.m_location_list_item_img_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomePages.idle();
        LocationList left = AppPreferences.getLocations(activity);
        assertEquals(1, left.location.size());
        assertEquals(activity.getString(R.string.m_living_room), left.location.get(0).name);
    }

    @Test
    public void deviceMovesFromOneLocationToAnother() {
        LocationList list = AppPreferences.getLocations(activity);
        LocationList.Location2 livingRoom = list.location.get(0);
        LocationList.Location2 garage = list.new Location2();
        garage.name = "Garage";
        AppPreferences.addLocation(activity, list, garage);
        HomePages.save(activity, "74DA38000001", "Hall camera", 1, livingRoom.id);

        Location_AddDevPage assign = HomePages.show(activity, new Location_AddDevPage(activity, garage));
        RecyclerView devices = assign.findViewById(R.id.m_location_add_dev_lst_view);
        // one device and the "add device" row
        assertEquals(2, devices.getAdapter().getItemCount());
        row(devices, 0).performClick();
        assign.updateDeviceLocations();
        assertEquals(garage.id, HomePages.stored(activity, "74DA38000001").location);

        // the device was bound as selected in its own location: a tap there unassigns it
        assign = HomePages.show(activity, new Location_AddDevPage(activity, garage));
        row((RecyclerView) assign.findViewById(R.id.m_location_add_dev_lst_view), 0).performClick();
        assign.updateDeviceLocations();
        assertEquals("", HomePages.stored(activity, "74DA38000001").location);
    }
}
