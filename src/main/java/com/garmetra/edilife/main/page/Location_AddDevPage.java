/*
 * Lets the user choose which stored devices belong to one existing location and writes the choice
 * to the device database. Devices are loaded from DatabaseManager, and a RecyclerView shows one
 * row per device plus a last row that asks for a new device to be added. The adapter keeps two
 * parallel flag arrays: selected is what each row currently shows, and toggled records which rows
 * the user flipped; updateDeviceLocations uses both to assign or clear the location id. Tapping
 * the last row sets addRequested and broadcasts a local click action instead of changing
 * selection.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;

import app.device.model.LocationList;
import app.device.store.DeviceInfo;

import java.util.List;

import util.AppPreferences;

/**
 * The type Location add dev page.
 */
public class Location_AddDevPage extends FrameLayout {
    /**
     * The Add requested.
     */
    public boolean addRequested = false;

    private RecyclerView recyclerView;
    private DatabaseManager databaseManager;
    private DeviceAdapter adapter;

    /**
     * Shared by the page and the adapter; row i maps to devices.get(i), and the row at index
     * devices.size() is the add entry.
     */
    private List<DeviceInfo> devices;
    private LocationList.Location2 location;

    /**
     * Instantiates a new Location add dev page.
     *
     * @param context the context
     * @param loc     the loc
     */
    public Location_AddDevPage(Context context, LocationList.Location2 loc) {
        super(context);

        // Devices are read before the adapter is created because its constructor sizes the flag
        // arrays from getItemCount, which reads this list.
        databaseManager = DatabaseManager.getInstance( context );
        devices = databaseManager.getDevices();

        this.location = loc;

        LayoutInflater.from(context).inflate(R.layout.m_location_add_dev_page, this, true);
        recyclerView = findViewById(R.id.m_location_add_dev_lst_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager( context );
        recyclerView.setLayoutManager( layoutManager );
        adapter = new DeviceAdapter();
        recyclerView.setAdapter( adapter );
        recyclerView.setItemAnimator( new DefaultItemAnimator() );

    }

    private void refreshList() {
        // Order matters: pending flags are applied against the old list before devices is
        // reloaded, and only then are the flag arrays resized to the new list and cleared.
        updateDeviceLocations();
        devices = databaseManager.getDevices();
        adapter.resetSelection();
        adapter.notifyDataSetChanged();
    }

    /**
     * Post refresh list.
     */
    public void postRefreshList() {
        synchronized ( adapter ) {
            // The refresh itself runs later on the UI thread through post, outside this lock; the
            // lock covers only queuing it.
            this.post(this::refreshList);
        }
    }

    /**
     * Update device locations.
     */
    public void updateDeviceLocations() {
        boolean needUpdate = false;
        // Example: a device stored in another location and tapped once has selected true and moves
        // here; a device stored here and tapped once has selected false and toggled true, so its
        // location becomes empty. Untouched rows keep their location.
        for( int i=0; i < devices.size(); i++ ) {
            if( adapter.selected[i] ) {
                needUpdate = true;
                devices.get( i ).location = this.location.id;
            }
            else {
                // Devices in this location that the user toggled off are cleared
                String loc = devices.get( i ).location;
                if( loc != null && loc.equals( this.location.id ) && adapter.toggled[i] ) {
                    needUpdate = true;
                    devices.get( i ).location = "";
                }
            }
        }
        // The whole device list is rewritten only when at least one device changed.
        if( needUpdate )
            databaseManager.replaceAllDevices( devices );
    }

    /**
     * The type Device adapter.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        /**
         * The Selected.
         */
        public boolean selected[];
        /**
         * The Toggled.
         */
        public boolean toggled[];
        private LocationList locationData;
        private ColorStateList defaultTextColor;

        /**
         * Instantiates a new Device adapter.
         */
        public DeviceAdapter() {
            locationData = AppPreferences.getLocations(getContext());
            this.resetSelection();
        }

        /**
         * Reset selection.
         */
        public void resetSelection() {
            // getItemCount includes the add row, so both arrays are one longer than the device
            // list; the last slot is never used for a device.
            int num = this.getItemCount();
            selected = new boolean[num];
            toggled = new boolean[num];
            for( int i=0; i < num; i++ ) {
                selected[i] = false;
                toggled[i] = false;
            }
        }

        @Override
        public void onBindViewHolder( DeviceViewHolder holder, int position ) {

            // The last row is the "add device" entry
            if( devices.size() == position ) {
                // Visibility and text color are set in both branches because a holder may be
                // reused between the add row and device rows.
                holder.deviceNameText.setText( getResources().getString(R.string.m_add_device) );
                holder.deviceNameText.setTextColor( getResources().getColor(R.color.colorAccent) );
                holder.deviceNameText.setPadding(40, 0, 0, 0);
                holder.locationNameText.setVisibility( View.GONE );
                holder.selectIcon.setVisibility( View.GONE );
            } else {
                holder.deviceNameText.setText(devices.get(position).name);
                // defaultTextColor was captured from a freshly inflated row, which undoes the
                // accent color if this holder last showed the add row.
                holder.deviceNameText.setTextColor( this.defaultTextColor );
                holder.locationNameText.setText("");
                holder.locationNameText.setVisibility( View.VISIBLE );
                holder.selectIcon.setVisibility( View.VISIBLE );

                // selected is recomputed on every bind from the stored location: true only if the
                // device's location id equals this page's location id, then inverted if the row
                // was toggled. The shown state is therefore stored membership XOR toggled.
                selected[position] = false;
                String locId = devices.get(position).location;
                if (locId != null && locId.length() > 0) {
                    // Linear scan of the saved locations; the matching location's name is shown,
                    // and with duplicate ids the last match wins.
                    for (int i = 0; i < locationData.location.size(); i++) {
                        if (locId.equals(locationData.location.get(i).id)) {
                            holder.locationNameText.setText(locationData.location.get(i).name);
                            if (locId.equals(location.id)) {
                                selected[position] = true;
                            }
                        }
                    }
                }

                if (toggled[position]) {
                    selected[position] = !selected[position];
                }

                if (selected[position]) {
                    holder.selectIcon.setImageResource(R.drawable.m_selected);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.m_unselect);
                }
            }

        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.m_location_add_page_item, parent, false);
            DeviceViewHolder holder = new DeviceViewHolder( view );
            // Captured on each creation; every row inflates the same layout, so the value is that
            // layout's default color.
            defaultTextColor = holder.deviceNameText.getTextColors();
            return holder;
        }

        @Override
        public int getItemCount() {
            // One extra row for the add entry, so the list has at least one row even with no
            // devices.
            return devices.size() + 1;
        }

        /**
         * The type Device view holder.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            /**
             * The Card.
             */
            public CardView card;
            /**
             * The Select icon.
             */
            public ImageView selectIcon;
            /**
             * The Device name text.
             */
            public TextView deviceNameText;
            /**
             * The Location name text.
             */
            public TextView locationNameText;

            /**
             * Instantiates a new Device view holder.
             *
             * @param itemView the item view
             */
            public DeviceViewHolder( View itemView ) {
                super( itemView );
                card = itemView.findViewById( R.id.m_location_add_item_lay_card );
                selectIcon = itemView.findViewById( R.id.m_location_add_item_select );
                deviceNameText = itemView.findViewById( R.id.m_location_add_item_txt_dev );
                locationNameText = itemView.findViewById( R.id.m_location_add_item_txt_location );

                card.setOnClickListener( v -> onItemClick( v ) );
            }

            private void onItemClick(View v) {
                // NO_POSITION means the row is being removed or not yet laid out, so the click is
                // ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                if( devices.size() == getAdapterPosition() ) {
                    // The flag only ever goes from false to true here; the broadcast is sent on
                    // every tap of the add row.
                    if( !addRequested ) {
                        addRequested = true;
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.garmetra.edilife.mainactivity.callback.action.click.add");
                    // Intent.removeFlags is only available from API 26.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    LocalBroadcastManager lbc = LocalBroadcastManager.getInstance( getContext() );
                    lbc.sendBroadcast(intent);
                }
                else {
                    // Flipping both flags together keeps the shown state equal to stored
                    // membership XOR toggled, the same rule onBindViewHolder applies; the icon is
                    // updated directly without a rebind.
                    selected[getAdapterPosition()] = !selected[getAdapterPosition()];
                    toggled[getAdapterPosition()] = !toggled[getAdapterPosition()];
                    if( !selected[getAdapterPosition()] )
                        selectIcon.setImageResource(R.drawable.m_unselect);
                    else
                        selectIcon.setImageResource(R.drawable.m_selected);
                }
            }
        }
    }

}
