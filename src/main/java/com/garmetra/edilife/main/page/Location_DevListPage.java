/*
 * A FrameLayout page that copies the database's devices, filtered by locationData, into a
 * RecyclerView list. Each row is drawn from three per-duid maps that device-page results and push
 * events fill. Any caller, on any thread, goes through reloadDevices, which posts refreshList to
 * the UI thread. refreshList rebuilds devices and redraws the list unless pauseUpdates has set
 * paused; in that case resumeUpdates reloads it later. A tap records seledIndex and broadcasts the
 * launch intent. The result methods then clear seledIndex, store what the page reported and
 * reload.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;
import app.device.model.LocationList;
import app.device.store.DeviceInfo;
import util.SnapshotManager;

/**
 * Shows the saved devices as one list: all of them when locationData is null, otherwise those of
 * that location. A tap opens the device through MainActivity's show.ipcam / show.smartplug
 * broadcasts.
 */
public class Location_DevListPage extends FrameLayout {

    private RecyclerView listView;
    private DeviceAdapter adapter;
    private DatabaseManager databaseManager;

    /**
     * The filtered copy that the adapter reads. Row positions and seledIndex index into it, and
     * every loadDevices rebuilds it, so a position can name another device after a reload.
     */
    private List<DeviceInfo> devices = new ArrayList<>();
    private LocationList.Location2 locationData;

    /**
     * Position of the device opened last, -1 while none is open.
     */
    private int seledIndex = -1;
    /**
     * While true, refreshList returns at once. The maps still change meanwhile, and their marks
     * show after resumeUpdates.
     */
    private boolean paused = false;

    /**
     * Per-duid marks: the power state a plug page handed back, a status text (firmware upgrade or
     * reboot) and pending push events.
     */
    private Map<String, Integer> powerStates = new HashMap<>();
    /**
     * Values are string resource ids, turned into text only in onBindViewHolder.
     */
    private Map<String, Integer> statusTexts = new HashMap<>();
    /**
     * A duid leaves this set only when its row is opened or the device is forgotten.
     */
    private Set<String> eventDevices = new HashSet<>();

    public Location_DevListPage(Context context) {
        super(context);

        databaseManager = DatabaseManager.getInstance(context);

        LayoutInflater.from(context).inflate(R.layout.m_location_dev_list_page, this, true);
        // The inflate above attached the layout to this page, so the list view is found among its
        // own children.
        listView = findViewById(R.id.m_location_dev_list_lst_view);
        listView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setItemAnimator(new DefaultItemAnimator());

        // locationData is still null here, so every device is loaded. No notify is sent, because
        // the list is first laid out after the constructor and reads the filled list then.
        loadDevices();
    }

    /**
     * A device is kept when no location is set, or when its location equals the location's id. A
     * location whose id is null matches no device, and with a location set a device whose location
     * is null is left out.
     */
    private void loadDevices() {
        devices.clear();
        for (DeviceInfo device : databaseManager.getDevices()) {
            if (locationData == null || (locationData.id != null && locationData.id.equals(device.location)))
                devices.add(device);
        }
    }

    private void refreshList() {
        // While paused the list is left as it is; resumeUpdates reloads it.
        if (paused)
            return;
        loadDevices();
        adapter.notifyDataSetChanged();
    }

    /**
     * Searches the whole database rather than the filtered list, so a device of another location
     * is still found. Returns null for a null or unknown duid.
     */
    private DeviceInfo findDevice(String duid) {
        if (duid == null)
            return null;
        for (DeviceInfo device : databaseManager.getDevices()) {
            if (duid.equals(device.duid))
                return device;
        }
        return null;
    }

    /**
     * The device pages hand back the launch intent with the status JSON under the switch.data
     * extra.
     */
    private static DeviceStatusRequest readStatus(Intent intent) {
        // A null intent yields null. The reply is parsed with JsonUtils into a
        // DeviceStatusRequest.
        if (intent == null)
            return null;
        String json = intent.getStringExtra("com.garmetra.edilife.mainactivity.switch.data");
        return JsonUtils.parseJson(json, DeviceStatusRequest.class);
    }

    private void openDevice(int position) {
        DeviceInfo device = devices.get(position);
        // Kept so that a device page's result can be matched to this row. It stays set until a
        // result method or pauseUpdates(true) clears it.
        seledIndex = position;
        // The mark is dropped from the set, but the row keeps its events icon until the next
        // reload redraws it.
        eventDevices.remove(device.duid);

        DeviceStatusRequest request = new DeviceStatusRequest();
        request.duid = device.duid;
        Intent intent = new Intent();
        // Types 1 and 3 are cameras and carry their sub number, as in
        // MainActivity.handleLaunchIntent. Plugs carry the power state their page last reported.
        if (device.deviceType == 1 || device.deviceType == 3) {
            request.subno = device.deviceSubNo;
            intent.setAction("com.garmetra.edilife.mainactivity.callback.action.show.ipcam");
        } else {
            // When no state has been recorded, request.power keeps its default.
            Integer power = powerStates.get(device.duid);
            if (power != null)
                request.power = power;
            intent.setAction("com.garmetra.edilife.mainactivity.callback.action.show.smartplug");
        }
        intent.putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonUtils.toJson(request));
        // Intent.removeFlags exists only from API 26, so the call is guarded by the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * A null duid removes nothing, but the list is still reloaded.
     */
    private void forgetDevice(String duid) {
        powerStates.remove(duid);
        statusTexts.remove(duid);
        eventDevices.remove(duid);
        reloadDevices();
    }

    public LocationList.Location2 getLocationData() {
        return locationData;
    }

    /**
     * null shows every device.
     */
    public void setLocationData(LocationList.Location2 location) {
        // Unlike reloadDevices, this reloads at once and ignores paused. It belongs on the UI
        // thread, since notifyDataSetChanged must run there.
        this.locationData = location;
        loadDevices();
        adapter.notifyDataSetChanged();
    }

    public int getSeledIndex() {
        return seledIndex;
    }

    /**
     * May be called from the SDK's callback thread, so the reload is posted to the UI thread.
     */
    public void reloadDevices() {
        // View.post runs refreshList on the UI thread, after whatever is already queued there.
        post(this::refreshList);
    }

    /**
     * Called when the layout mode changes: the selection is dropped and the list is built again.
     */
    public void resetDevices() {
        seledIndex = -1;
        reloadDevices();
    }

    /**
     * resetSelection drops the opened device, which is kept while a device page is open so its
     * result can be matched.
     */
    public void pauseUpdates(boolean resetSelection) {
        // Only refreshing stops; the maps keep taking updates. resetSelection false keeps
        // seledIndex, so a result that arrives later can still be matched.
        paused = true;
        if (resetSelection)
            seledIndex = -1;
    }

    public void resumeUpdates() {
        paused = false;
        reloadDevices();
    }

    /**
     * The bitmap is recycled by the caller once this returns, so it is written to the device's
     * snapshot file at once and the row loads it from there.
     */
    public void setDeviceIcon(String duid, Bitmap bitmap, int errorInfo) {
        // A missing bitmap or a nonzero errorInfo leaves the current icon as it is.
        if (bitmap == null || errorInfo != 0)
            return;
        DeviceInfo device = findDevice(duid);
        if (device == null)
            return;
        // The file is keyed by MAC, type and sub number, the same key loadSnapshot uses in
        // onBindViewHolder.
        SnapshotManager.saveSnapshot(getContext(), bitmap, 0, device.mac, device.deviceType, device.deviceSubNo);
        reloadDevices();
    }

    /**
     * This page starts no device jobs of its own, so replies to other jobs need nothing here.
     */
    public void handleLiveData(String duid, int eventId, int reqId, byte[] body, int bodyLength, int errorInfo) {
    }

    /**
     * Marks the device named by the push ("GCM" bundle, devid = MAC or duid) until it is opened.
     */
    public void onPushNotification(Intent intent) {
        Bundle args = intent.getBundleExtra("GCM");
        // A push without a devid string is ignored.
        if (args == null || args.getString("devid") == null)
            return;
        String devid = args.getString("devid");
        for (DeviceInfo device : databaseManager.getDevices()) {
            // The match ignores case and tries both MAC and duid. Several devices can match, and
            // devices outside the shown location are marked too.
            if (devid.equalsIgnoreCase(device.mac) || devid.equalsIgnoreCase(device.duid))
                eventDevices.add(device.duid);
        }
        reloadDevices();
    }

    public void setActBackStatus(Intent intent) {
        // The selection is cleared before parsing, so even an unreadable result drops it.
        seledIndex = -1;
        DeviceStatusRequest status = readStatus(intent);
        if (status == null || status.duid == null)
            return;
        // The reported power is stored as given. A negative value hides the row's power icon.
        powerStates.put(status.duid, status.power);
        reloadDevices();
    }

    public void setFWUpgrading(Intent intent) {
        seledIndex = -1;
        DeviceStatusRequest status = readStatus(intent);
        if (status == null || status.duid == null)
            return;
        // Nothing here removes this text except forgetDevice, so it stays after the upgrade until
        // the device is forgotten.
        statusTexts.put(status.duid, R.string.m_fw_upgrading);
        reloadDevices();
    }

    public void setReboot(Intent intent) {
        seledIndex = -1;
        DeviceStatusRequest status = readStatus(intent);
        if (status == null || status.duid == null)
            return;
        // Like the upgrade text, this stays until forgetDevice removes it.
        statusTexts.put(status.duid, R.string.m_waitting);
        reloadDevices();
    }

    /**
     * A reset device has been removed from the database by its page.
     */
    public void setResetDefault(Intent intent) {
        seledIndex = -1;
        DeviceStatusRequest status = readStatus(intent);
        // An unreadable result passes a null duid, which only reloads the list.
        forgetDevice(status == null ? null : status.duid);
    }

    /**
     * Called after a device was deleted (delete.dev).
     */
    public void updateDeviceStatus(String duid) {
        forgetDevice(duid);
    }

    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_location_dev_list_page_item, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            // Rows bind from the current devices list, so a reload is needed before map changes
            // become visible.
            DeviceInfo device = devices.get(position);
            holder.nameText.setText(device.name);

            // A saved snapshot replaces the type icon; types 1 and 3 are cameras, the rest plugs.
            Bitmap snapshot = SnapshotManager.loadSnapshot(getContext(), device.mac, device.deviceType, device.deviceSubNo);
            // The snapshot is read from storage on every bind.
            if (snapshot != null)
                holder.deviceIcon.setImageBitmap(snapshot);
            else if (device.deviceType == 1 || device.deviceType == 3)
                holder.deviceIcon.setImageResource(R.drawable.m_icon_camera);
            else
                holder.deviceIcon.setImageResource(R.drawable.m_icon_smartplug);

            Integer status = statusTexts.get(device.duid);
            // Rows are reused, so the empty string clears text left by an earlier device.
            holder.infoText.setText(status == null ? "" : getResources().getString(status));

            // The power icon shows only once a plug page has reported the state (1 on, 0 off).
            Integer power = powerStates.get(device.duid);
            // Example: power 1 shows m_on, 0 shows m_off, and -1 or no entry hides the button.
            if (power != null && power >= 0) {
                holder.powerButton.setImageResource(power == 1 ? R.drawable.m_on : R.drawable.m_off);
                holder.powerButton.setVisibility(VISIBLE);
            } else {
                holder.powerButton.setVisibility(GONE);
            }

            holder.eventsIcon.setImageResource(R.drawable.m_icon_events);
            // Visibility is set on every bind, in both cases, so a reused row never keeps another
            // device's mark.
            holder.eventsIcon.setVisibility(eventDevices.contains(device.duid) ? VISIBLE : GONE);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public LinearLayout itemLayout;
            public ImageView deviceIcon;
            public TextView nameText;
            public TextView infoText;
            public ImageButton powerButton;
            public ImageView eventsIcon;

            public DeviceViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.m_location_dev_list_page_item_lay_card);
                itemLayout = view.findViewById(R.id.m_location_dev_list_page_item_lay_item);
                deviceIcon = view.findViewById(R.id.m_location_dev_list_page_item_btn_dev);
                nameText = view.findViewById(R.id.m_location_dev_list_page_item_txt_name);
                infoText = view.findViewById(R.id.m_location_dev_list_page_item_txt_info);
                powerButton = view.findViewById(R.id.m_location_dev_list_page_item_btn_power);
                eventsIcon = view.findViewById(R.id.m_location_dev_list_page_item_imv_events);

                // The shared row layout carries controls this list does not use.
                view.findViewById(R.id.m_location_dev_list_page_item_btn_update).setVisibility(GONE);
                // These controls are hidden once per holder. Since the holder is reused, the
                // hiding lasts for all the rows it shows.
                view.findViewById(R.id.m_location_dev_list_page_item_btn_alarm).setVisibility(GONE);
                view.findViewById(R.id.m_location_dev_list_page_item_lay_state).setVisibility(GONE);

                itemLayout.setOnClickListener(v -> {
                    // While the adapter is applying a change, the position can be NO_POSITION, and
                    // such a tap is dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        openDevice(position);
                });
            }
        }
    }
}
