/*
 * Shows an editable, drag-reorderable list of the devices from DatabaseManager.getDevices(). It
 * shows every device, or, once setLocationData is called, only those whose location matches that
 * location's id. The inner adapter binds each DeviceInfo to a card with a snapshot or icon and a
 * name, and sends the delete and photo buttons to dialogs. With no location set, delete removes
 * the device from the list, deletes its snapshots and sends a local broadcast; with a location
 * set, it only clears the device's location. A photo change takes two steps: the chooser dialog
 * records the row and broadcasts a camera or gallery request, and the host later passes the bitmap
 * to updateDevicePhoto.
 */
package com.garmetra.edilife.main.page;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.common.epns.EPNSCls;

import app.device.model.LocationList;
import app.device.store.DeviceInfo;
import app.dialog.CameraDialog;
import util.SnapshotManager;
import util.WifiUtils;

import java.util.Iterator;
import java.util.List;

public class Location_DevListEditPage extends FrameLayout {

    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        /**
         * The list from the database, shared with getResult, so reorders and deletions made here
         * are what the host reads back.
         */
        public List<DeviceInfo> devices;

        /**
         * Looks up the row's views once and wires the photo and delete buttons to the adapter's
         * handlers.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public CardView card;
            public ImageButton deleteButton;
            public ImageButton photoButton;
            public TextView nameText;
            public ImageView dragHandle;

            public DeviceViewHolder(@NonNull View itemView) {
                super(itemView);
                this.card = (CardView) itemView.findViewById(R.id.m_location_dev_list_page_edit_item_lay_card);
                this.deleteButton = (ImageButton) itemView.findViewById(R.id.m_location_dev_list_edit_item_btn_delete);
                this.photoButton = (ImageButton) itemView.findViewById(R.id.m_location_dev_list_edit_item_dev_photo);
                this.nameText = (TextView) itemView.findViewById(R.id.m_location_dev_list_edit_item_txt_name);
                this.dragHandle = (ImageView) itemView.findViewById(R.id.m_location_dev_list_edit_item_imv_drag);

                // 为点击事件设置监听器
                photoButton.setOnClickListener(v -> this.onPhotoClick(v));
                deleteButton.setOnClickListener(v -> this.onDeleteClick(v));
            }

            private void onPhotoClick(View v) {
                // A row being removed or not yet laid out has no adapter position, so the click is
                // dropped instead of indexing the list with -1.
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                DeviceAdapter.this.onPhotoClick(getAdapterPosition());
            }

            private void onDeleteClick(View v) {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                DeviceAdapter.this.onDeleteClick(getAdapterPosition());
            }

        }

        public DeviceAdapter(List<DeviceInfo> devices) {
            this.devices = devices;
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Removes then inserts at the target index, so with [a,b,c,d], moving 1 to 3 gives [a,c,d]
         * and then [a,c,d,b].
         */
        public void moveItem(int from, int to) {
            DeviceInfo item = this.devices.get(from);
            this.devices.remove(from);
            this.devices.add(to, item);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            DeviceInfo devInfo = this.devices.get(position);
            if (devInfo == null)
                return;

            // Rows from other locations stay in the list but are collapsed to zero height and
            // hidden. Positions therefore still match the full device list, which drag and delete
            // rely on.
            if (locationData != null && !devInfo.location.equals(locationData.id)) {
                ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                holder.card.setLayoutParams(llp);
                holder.card.setVisibility(GONE);
                return;
            }

            // Resets height and visibility because a recycled holder may have been collapsed for
            // another row.
            ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.card.setLayoutParams(llp);
            holder.card.setVisibility(VISIBLE);

            Bitmap snapshot = SnapshotManager.loadSnapshot(getContext(), devInfo.mac, devInfo.deviceType, devInfo.deviceSubNo);

            // Without a saved snapshot, device types 1 and 3 get the camera icon and every other
            // type gets the smart plug icon.
            if (snapshot == null) {
                if(devInfo.deviceType==1 || devInfo.deviceType==3) {
                    holder.photoButton.setImageResource(R.drawable.m_icon_camera);
                }else{
                    holder.photoButton.setImageResource(R.drawable.m_icon_smartplug);
                }
            } else
                holder.photoButton.setImageBitmap(snapshot);

            // The label falls back from name to mac, then to modelName when both are null.
            if (devInfo.name == null) {
                if(devInfo.mac==null) {
                    holder.nameText.setText(devInfo.modelName);
                }else {
                    holder.nameText.setText(devInfo.mac);
                }
            } else {
                holder.nameText.setText(devInfo.name);
            }
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.m_location_dev_list_edit_page_item, parent, false);
            return new DeviceViewHolder(v);
        }

        /**
         * Runs only when the user confirms in the dialog shown by onDeleteClick with no location
         * set. Without a network connection it shows a toast and changes nothing.
         */
        private void deleteDevice(DeviceInfo devInfo, int position, DialogInterface dialog, int which){
            if (!WifiUtils.isNetworkConnected(getContext())) {
                showNoInternet();
                return;
            }

            EPNSCls epnsCls = new EPNSCls(getContext());
            // A duid of 64 or more characters is passed to registerDevice; a shorter one is
            // replaced by the mac.
            if (devInfo.duid.length() >= 64) {
                epnsCls.registerDevice(devInfo.duid, devInfo.username, devInfo.password);
            } else {
                epnsCls.registerDevice(devInfo.mac, devInfo.username, devInfo.password);
            }

            // For type 3, every entry whose mac matches ignoring case is removed, not just the
            // tapped row, and all snapshots for that mac are deleted.
            if (devInfo.deviceType == 3) {
                for(int i = 0; i < this.devices.size(); i++) {
                    if (this.devices.get(i).mac.equalsIgnoreCase(devInfo.mac)) {
                        adapter.notifyItemRemoved(i);
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    }
                }

                // An iterator is used so entries can be removed during the scan without skipping
                // the next element.
                Iterator<DeviceInfo> iter = this.devices.iterator();
                while (iter.hasNext()) {
                    if (iter.next().mac.equalsIgnoreCase(devInfo.mac)) {
                        iter.remove();
                    }
                }

                SnapshotManager.deleteSnapshots(getContext(), devInfo.mac);
            } else {
                // Other types remove only the tapped position and that mac's single snapshot.
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                this.devices.remove(position);

                SnapshotManager.deleteSnapshot(getContext(), devInfo.mac);
            }

            // The deleted device's duid travels in the "DUID" extra of a local broadcast,
            // delivered only within this app's process.
            Intent i = new Intent();
            i.putExtra("DUID", devInfo.duid);
            i.setAction("com.garmetra.edilife.mainactivity.callback.action.delete.dev");

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

        }

        /**
         * Only clears the location field; the row stays in the list. notifyItemChanged rebinds it,
         * so onBindViewHolder checks it again against locationData.
         */
        private void clearDeviceLocation(DeviceInfo devInfo, int position, DialogInterface dialog, int which){
            devInfo.location = "";
            adapter.notifyItemChanged(position);
        }

        /**
         * Records the camera as the pending source, asks the host through a local broadcast to
         * open the phone camera, then closes the chooser.
         */
        private void onCameraChosen(CameraDialog dialog, View view){
            pendingSource = sourceCamera;

            // notify phone to open camera
            Intent i = new Intent();
            i.setAction("com.garmetra.edilife.mainactivity.callback.action.phone.camrea");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

            dialog.dismiss();
        }

        /**
         * Same as onCameraChosen, but records the gallery and asks the host to open the phone
         * gallery.
         */
        private void onGalleryChosen(CameraDialog dialog, View view){
            pendingSource = sourceGallery;

            // notify phone to open gallery
            Intent i = new Intent();
            i.setAction("com.garmetra.edilife.mainactivity.callback.action.phone.gallery");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            dialog.dismiss();
        }

        private void onDeleteClick(int position) {
            DeviceInfo devInfo = this.devices.get(position);

            // The dialog's meaning depends on locationData: with no location, Yes deletes the
            // device; with a location, Yes clears its location.
            if (locationData == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // Devices with a null, empty or single-space name get no dialog, so they can't be
                // deleted here.
                if (devInfo.name==null || devInfo.name.length() < 1
                        || devInfo.name.equals(" ")
                        || devInfo.name.equals(' '))
                    return;

                builder.setMessage(String.format(getResources().getString(R.string.m_delete_device), devInfo.name));
                builder.setPositiveButton(getResources().getString(R.string.m_yes), (dialog, which) -> deleteDevice(devInfo, position, dialog, which));
                builder.setNegativeButton(getResources().getString(R.string.m_no), null);
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage(String.format(getResources().getString(R.string.m_delete_device), devInfo.name));
                builder.setPositiveButton(getResources().getString(R.string.m_yes), (dialog, which) -> clearDeviceLocation(devInfo, position, dialog, which));
                builder.setNegativeButton(getResources().getString(R.string.m_no), null);
                builder.show();
            }
        }

        /**
         * Checks the camera permission through ContextCompat when the app targets Android M or
         * later, otherwise through PermissionChecker. It then offers a camera or gallery chooser
         * for the row.
         */
        private void onPhotoClick(int position) {
            // Check camera permission
            if (getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("DevListEditPage", "no CAMERA permission");
                    cameraAllowed = false;
                }
            } else {
                if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                    Log.i("DevListEditPage", "no CAMERA permission");
                    cameraAllowed = false;
                }
            }

            DeviceInfo devInfo = this.devices.get(position);
            if (devInfo == null)
                return;

            // Devices of type 1 can't have their photo changed here, so no dialog opens.
            if (devInfo.deviceType == 1)
                return;

            // Stored so that updateDevicePhoto, called later by the host, knows which row the
            // picked image belongs to.
            selectedPosition = position;

            CameraDialog camerDialog = new CameraDialog(getContext(), R.style.m_dialog);
            camerDialog.setCancelable(true);
            camerDialog.setCanceledOnTouchOutside(true);
            camerDialog.setContentView(R.layout.m_dialog_camera_photo);

            // allow 'open camera' button or not
            Button cameraButton = (Button) camerDialog.findViewById(R.id.m_dlg_sel_btn_camrea);
            // Without camera permission only the gallery choice stays visible.
            if (!cameraAllowed)
                cameraButton.setVisibility(GONE);

            // clicks
            cameraButton.setOnClickListener(v -> onCameraChosen(camerDialog, v));
            Button galleryButton = (Button) camerDialog.findViewById(R.id.m_dlg_sel_btn_gallery);
            galleryButton.setOnClickListener(v -> onGalleryChosen(camerDialog, v));

            camerDialog.show();
        }

    }

    /**
     * Vertical layout manager whose layout pass catches IndexOutOfBoundsException and prints it,
     * so an index error during layout doesn't crash the view.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Values held in pendingSource to record which picker, if any, was last requested.
     */
    public final int sourceNone = 0;
    public final int sourceCamera = 1;
    public final int sourceGallery = 2;

    private DatabaseManager database;
    private RecyclerView deviceList;
    private DeviceAdapter adapter;
    private LocationList.Location2 locationData;
    private int pendingSource;
    private int selectedPosition;
    /**
     * Static, so a denied permission seen by one page applies to every instance.
     */
    private static boolean cameraAllowed = true;

    /**
     * The layout must be inflated before the RecyclerView is looked up. The adapter wraps the
     * database's device list directly, and the touch helper adds drag reordering.
     */
    public Location_DevListEditPage(@NonNull Context context) {
        super(context);

        this.database=DatabaseManager.getInstance(context);
        this.locationData = null;

        LayoutInflater.from(context).inflate(R.layout.m_location_dev_list_edit_page, this, true);

        // recyclerView
        this.deviceList = (RecyclerView) this.findViewById(R.id.m_location_devs_list_edit_lst_view);
        this.deviceList.setHasFixedSize(false);
        this.deviceList.setLayoutManager(
                new WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // adapter
        this.adapter = new DeviceAdapter(this.database.getDevices());
        this.deviceList.setAdapter(this.adapter);
        this.deviceList.setItemAnimator(new DefaultItemAnimator());

        // init touch event
        ItemTouchHelper helper = new ItemTouchHelper(swipeCallback);
        helper.attachToRecyclerView(this.deviceList);

        pendingSource = sourceNone;
    }

    private void showToast(String message){
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Posts to this view's message queue, so the toast is shown on the UI thread whatever thread
     * calls it.
     */
    private void postToast(String message){
        post(()->showToast(message));
    }

    public LocationList.Location2 getLocationData() {
        return this.locationData;
    }

    /**
     * Returns the adapter's live list, with drag order and deletions applied.
     */
    public List<DeviceInfo> getResult() {
        return this.adapter.devices;
    }

    public void showNoInternet() {
        postToast(getResources().getString(R.string.m_no_internet));
    }

    /**
     * The row comes from selectedPosition, set in onPhotoClick; pos is passed to saveSnapshot
     * only, not used to find the row. Rebinding the row then loads the new snapshot.
     */
    public void updateDevicePhoto(Bitmap bmp, int pos) {
        int position = selectedPosition;
        DeviceInfo devInfo = this.adapter.devices.get(position);
        if (devInfo == null)
            return;

        SnapshotManager.saveSnapshot(getContext(), bmp, pos, devInfo.mac, devInfo.deviceType, devInfo.deviceSubNo);
        adapter.notifyItemChanged(position);
    }

    /**
     * Allows only up and down drags, with no swipe directions.
     */
    ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Called for each step of a drag: the backing list is reordered first, then the view
            // is told, and returning true accepts the move.
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            adapter.moveItem(fromPosition, toPosition);
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        // Swipe is turned off here as well, so onSwiped is never reached.
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
    };


    /**
     * Doesn't refresh the list; rows show the new filter only when they are next bound.
     */
    public void setLocationData(LocationList.Location2 location) {
        this.locationData = location;
    }

}
