/*
 * Shows the stored locations as a two-column grid of colored tiles, with a trailing "add" tile
 * outside edit mode, and lets the user reorder, rename, recolor and delete them. The list is read
 * from AppPreferences when the page is built and again each time it becomes visible. Moves and
 * deletes go through AppPreferences with the in-memory list, edits are written into that list and
 * saved, and each change notifies the adapter for the affected positions. A tile's color is an
 * integer code from 1 to 12 stored on the location. The same codes drive the tile drawables, the
 * circle shown in the name dialog and the swatches of the color dialog. Outside edit mode a click
 * sends a local broadcast, either to add a location or to open the clicked one by index.
 */
package com.garmetra.edilife.main.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;

import app.dialog.LocationColorDialog;
import app.dialog.LocationNameDialog;
import app.device.model.LocationList;
import util.AppPreferences;

public class Location_ListPage extends FrameLayout {

    private RecyclerView listView;

    /**
     * Kept as the raw RecyclerView.Adapter type, so code outside the inner class reaches it only
     * through the generic notify and view-type methods.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Assigning this field directly does not notify the adapter, so the item count and delete
     * icons change only at the next rebind; setEditMode does both.
     */
    public boolean editMode = false;
    /**
     * In-memory copy of the stored locations. It is replaced on each visible transition, handed to
     * AppPreferences for moves and deletes, and edited in place by saveEdit before saving.
     */
    private LocationList deviceData;

    public Location_ListPage(Context context)
    {
        super(context);

        // Loaded before the layout is inflated so the adapter created below already has data to
        // count.
        this.deviceData = AppPreferences.getLocations(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.m_location_list_page, this, true);

        listView = findViewById(R.id.m_location_list_lst_view);
        listView.setHasFixedSize(true);
        // Two columns; each tile's height is set per holder from the list width, see
        // ItemViewHolder.
        listView.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        listView.setItemAnimator(new DefaultItemAnimator());
        // touchCallback already exists here because field initializers run after super(context)
        // and before the rest of this body, which is also why getContext() works inside it.
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(listView);
    }

    ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {

        // Loaded once and shared by every draggable tile.
        Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.m_shake);

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            int flags;
            // The "add" tile cannot be dragged; location tiles shake while draggable
            if (viewHolder.getItemViewType() == 1)
                flags = makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN);
            else {
                if (viewHolder instanceof ListAdapter.ItemViewHolder) {
                    ListAdapter.ItemViewHolder itemViewHolder = (ListAdapter.ItemViewHolder) viewHolder;
                    itemViewHolder.cardView.startAnimation(shakeAnimation);
                }
                // Drag is allowed in all four directions because a neighbour in a two-column grid
                // can be left, right, above or below.
                flags = makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN);
            }
            return flags;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
        {
            // A drag of the add tile and a drop onto it are both refused, so the add tile stays
            // last; with 3 locations it remains at position 3.
            if (source.getItemViewType() == 1) return false;
            if (target.getItemViewType() == 1) return false;
            // The same from/to pair moves the grid item and the stored location, so the saved
            // order matches what is shown; dragging position 0 over 2 moves it to 2 in both.
            final int from = source.getAdapterPosition();
            final int to = target.getAdapterPosition();
            adapter.notifyItemMoved(from, to);
            AppPreferences.moveLocation(getContext(), deviceData, from, to);
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // With swiping off, ItemTouchHelper starts no swipes, so onSwiped has nothing to
            // handle.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
        {
            final int position = viewHolder.getAdapterPosition();
        }

    };


    public boolean getEditMode()
    {
        return editMode;
    }


    /**
     * isShown() also checks every ancestor, so the list is re-read only when the page is really on
     * screen, picking up locations saved through AppPreferences while it was hidden.
     */
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && isShown())
        {
            deviceData = AppPreferences.getLocations(getContext());
            // A full refresh is used because the count and order may differ from the previous
            // list.
            adapter.notifyDataSetChanged();
        }
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
        // Edit mode changes both the item count, since the add tile is dropped, and the delete
        // icons, so every item is rebound.
        adapter.notifyDataSetChanged();
    }


    public LocationList.Location2 getItem(int index)
    {
        // No location stands at the add tile's index, which equals the list size.
        return deviceData.location.get(index);
    }

    /**
     * Item views for the grid: location tiles at positions below the list size, the add tile at
     * the list size when not in edit mode.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemViewHolder> {

        @Override
        public ListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Both view types share one layout; the add tile differs only in what onBindViewHolder
            // writes into it.
            itemView = inflater.inflate(R.layout.m_location_list_page_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ListAdapter.ItemViewHolder holder, final int position)
        {
            try {
                // For the add tile the position equals the list size, so this get throws
                // IndexOutOfBoundsException and the catch below turns the holder into the add
                // tile; with 4 locations, position 4 lands there.
                LocationList.Location2 item = deviceData.location.get(position);
                holder.deviceKey = item.id;
                holder.nameText.setText(item.name);

                int gravity = item.txtGravity;
                // Zero stands for no stored gravity, so the layout's own gravity is left in place.
                if (gravity !=0)
                    holder.nameText.setGravity(gravity);

                try {
                    // Codes 1 to 12 map to the colors in the same order the color dialog handlers
                    // assign them; any other code, including 0, falls back to green, which is code
                    // 5.
                    int color = item.background;
                    if (color == 1) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_pink);
                    } else if (color == 2) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_red);
                    } else if (color == 3) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_orange);
                    } else if (color == 4) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_light_orange);
                    } else if (color == 5) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_green);
                    } else if (color == 6) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_light_green);
                    } else if (color == 7) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_dark_green);
                    } else if (color == 8) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_light_blue);
                    } else if (color == 9) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_blue);
                    } else if (color == 10) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_purple);
                    } else if (color == 11) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_light_purple);
                    } else if (color == 12) {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_dark_pink);
                    } else {
                        holder.itemLayout.setBackgroundResource(R.drawable.m_location_green);
                    }
                } catch (Exception e)
                {
                    holder.itemLayout.setBackgroundResource(R.drawable.m_location_green);
                }

                // The delete icon is hidden when only one location is left, so the last location
                // cannot be deleted.
                if (editMode && ((Location_ListPage.getDeviceData(Location_ListPage.this)).location.size() > 1)) {
                    holder.deleteIcon.setVisibility(VISIBLE);
                } else {
                    holder.deleteIcon.setVisibility(INVISIBLE);
                }
            } catch (IndexOutOfBoundsException e)
            {
                // Position past the last location: show the "add" tile
                holder.deviceKey = "";
                // The key is cleared so a recycled holder no longer carries a location's id.
                holder.nameText.setText("");
                holder.itemLayout.setBackgroundResource(R.drawable.m_location_add);
                holder.deleteIcon.setVisibility(INVISIBLE);

            }

        }

        /**
         * In edit mode the count equals the list size, so no position reaches it and every item is
         * type 0.
         */
        @Override
        public int getItemViewType(int position) {
            // Type 1 is the trailing "add" tile
            if (position == (Location_ListPage.getDeviceData(Location_ListPage.this)).location.size()) {
                return 1;
            }
            else
                return 0;
        }

        @Override
        public int getItemCount() {
            // Outside edit mode one extra slot holds the add tile; 3 locations give 4 items,
            // positions 0 to 2 being locations and 3 the add tile.
            if (editMode)
                return (Location_ListPage.getDeviceData(Location_ListPage.this)).location.size();
            else
                return ((Location_ListPage.getDeviceData(Location_ListPage.this)).location.size() + 1);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public CardView cardView;
            public RelativeLayout itemLayout;
            public TextView nameText;
            public ImageView deleteIcon;

            /**
             * Set on bind to the location id, or to an empty string for the add tile.
             */
            public String deviceKey;

            public ItemViewHolder(View view) {
                super(view);

                cardView = view.findViewById(R.id.m_location_list_item_lay_card);
                itemLayout = view.findViewById(R.id.m_location_list_item_lay_item);
                nameText = view.findViewById(R.id.m_location_list_item_txt_name);
                deleteIcon = view.findViewById(R.id.m_location_list_item_img_delete);

                ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                // Tile height is 45% of the list width, so a 1000 px wide list gives 450 px tiles.
                // setLayoutParams is called only when that height is positive, which it is not
                // while the list width is still 0.
                int height = (int)(Location_ListPage.getListView(Location_ListPage.this).getWidth() *0.45);
                layoutParams.height = height;

                if (height > 0) {
                    cardView.setLayoutParams(layoutParams);
                }

                cardView.setOnClickListener(this::onCardClick);
                deleteIcon.setOnClickListener(this::onDeleteClick);
            }

            private void onCardClick(View view)
            {
                // NO_POSITION means the holder's item is being removed or the adapter has pending
                // changes; the click is ignored rather than acting on a stale index.
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                Location_ListPage.handleItemClick(Location_ListPage.this, getAdapterPosition());
            }

            private void onDeleteClick(View view)
            {
                // Same guard as onCardClick, so a tap during removal cannot ask to delete a wrong
                // index.
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                Location_ListPage.handleDeleteClick(Location_ListPage.this, getAdapterPosition());
            }

        }
    }

    /**
     * Static pass-throughs to the page's private members, through which the inner adapter and
     * holder classes reach the page.
     */
    static RecyclerView getListView(Location_ListPage page) {
        return page.listView;
    }

    static void handleItemClick(Location_ListPage page, int position) {
        page.onItemClicked(position);
    }

    static void handleDeleteClick(Location_ListPage page, int position) {
        page.onDeleteRequested(position);
    }

    private void onItemClicked(int position)
    {
        // In edit mode every tile is a location because there is no add tile, so a click always
        // opens the editor; otherwise the view type picks one of two broadcasts.
        if (this.editMode)
            showEditDialog(position);
        else {
            if (adapter.getItemViewType(position) == 1) {
                Intent intent = new Intent();
                intent.setAction("com.garmetra.edilife.mainfragment.callback.action.add");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // LocalBroadcastManager delivers only to receivers registered in this app's
                // process.
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.garmetra.edilife.mainfragment.callback.action.next");
                // INDEX is the adapter position, which equals the index in the location list
                // because locations come before the add tile.
                intent.putExtra("INDEX", position);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
            }
        }
    }

    private void onDeleteRequested(int position)
    {
        // Id and name are read when the delete icon is tapped, so the confirmation shows the name
        // as it was at that moment.
        String deviceKey = (Location_ListPage.getDeviceData(Location_ListPage.this)).location.get(position).id;
        String name = (Location_ListPage.getDeviceData(Location_ListPage.this)).location.get(position).name;

        // A location with a null or empty id cannot be matched for removal, so no dialog is shown.
        if ((deviceKey == null) || (deviceKey.length() == 0))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // m_delete_device is a format string that receives the location name; choosing No just
        // closes the dialog.
        builder.setMessage(String.format(getResources().getString(R.string.m_delete_device), name))
                .setPositiveButton(getResources().getString(R.string.m_yes),(dialogInterface, i) -> {
                    deleteDevice(deviceKey, dialogInterface, i);
                })

                .setNegativeButton(getResources().getString(R.string.m_no), null)
                .show();
    }

    private void deleteDevice(String deviceKey, DialogInterface dialogInterface, int i)
    {
        // removeLocation looks the location up by id; a result below zero is treated as nothing
        // removed, so the grid is left as it is.
        int position = AppPreferences.removeLocation(this.getContext(), deviceData, deviceKey);
        if (position >= 0) {
            adapter.notifyItemRemoved(position);
            // The delete icon shows only while more than one location exists, so the single
            // survivor at position 0 is rebound to hide its icon; deleting position 1 of 2 removes
            // it and rebinds 0.
            if ((Location_ListPage.getDeviceData(Location_ListPage.this)).location.size() == 1)
                adapter.notifyItemChanged(0);
        }
    }


    private void showEditDialog(int position)
    {
        LocationNameDialog dlg = new LocationNameDialog(getContext(), R.style.m_dialog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // The dialog is shown first, then filled with the location's current name as both title
        // and input text, and with its color.
        dlg.show();

        dlg.titleText.setText((Location_ListPage.getDeviceData(Location_ListPage.this)).location.get(position).name);
        dlg.nameInput.setText((Location_ListPage.getDeviceData(Location_ListPage.this)).location.get(position).name);

        int color = (Location_ListPage.getDeviceData(Location_ListPage.this)).location.get(position).background;
        // The tag holds the color code: saveEdit reads it back, and the color dialog handlers
        // replace it.
        dlg.colorImage.setTag(color);
        if (color == 1) {
            dlg.colorImage.setImageResource(R.drawable.m_location_pink_circle);
        }
        else if (color == 2) {
            dlg.colorImage.setImageResource(R.drawable.m_location_red_circle);
        }
        else if (color == 3) {
            dlg.colorImage.setImageResource(R.drawable.m_location_orange_circle);
        }
        else if (color == 4) {
            dlg.colorImage.setImageResource(R.drawable.m_location_light_orange_circle);
        }
        else if (color == 5) {
            dlg.colorImage.setImageResource(R.drawable.m_location_green_circle);
        }
        else if (color == 6) {
            dlg.colorImage.setImageResource(R.drawable.m_location_light_green_circle);
        }
        else if (color == 7) {
            dlg.colorImage.setImageResource(R.drawable.m_location_dark_green_circle);
        }
        else if (color == 8) {
            dlg.colorImage.setImageResource(R.drawable.m_location_light_blue_circle);
        }
        else if (color == 9) {
            dlg.colorImage.setImageResource(R.drawable.m_location_blue_circle);
        }
        else if (color == 10) {
            dlg.colorImage.setImageResource(R.drawable.m_location_purple_circle);
        }
        else if (color == 11) {
            dlg.colorImage.setImageResource(R.drawable.m_location_light_purple_circle);
        }
        else if (color == 12) {
            dlg.colorImage.setImageResource(R.drawable.m_location_dark_pink_circle);
        }
        else {
            dlg.colorImage.setImageResource(R.drawable.m_location_green_circle);
            // An unknown code is replaced with green's code 5, so saving writes 5 instead of the
            // stored value.
            dlg.colorImage.setTag(5);
        }

        // Back only closes the dialog, so nothing typed or picked is kept.
        dlg.backButton.setOnClickListener(view -> onDialogDismissClicked(dlg, view));
        dlg.doneButton.setOnClickListener(view -> saveEdit(dlg, position, view));
        dlg.colorLayout.setOnClickListener(view -> onEditClicked(dlg, view));
    }

    private static void onDialogDismissClicked(LocationNameDialog dlg, View view)
    {
        dlg.dismiss();
    }

    private void saveEdit(LocationNameDialog dlg, int position, View view)
    {
        // An invalid name keeps the dialog open and saves nothing.
        if (dlg.validateName() == false)
            return;

        (Location_ListPage.getDeviceData(Location_ListPage.this)).location.get(position).name = dlg.nameInput.getText().toString();
        (Location_ListPage.getDeviceData(Location_ListPage.this)).location.get(position).background = (int)dlg.colorImage.getTag();

        // The name and color were just written into the in-memory list; the whole list is then
        // saved and only the edited tile is rebound.
        AppPreferences.saveLocations(this.getContext(), deviceData);
        adapter.notifyItemChanged(position);
        dlg.dismiss();
    }

    private void onEditClicked(LocationNameDialog dlg, View view)
    {
        this.showColorDialog(dlg);
    }


    /**
     * Opens above the name dialog. Choosing a swatch writes its circle and code into
     * chooser.colorImage and closes only this dialog, so the choice is stored only when Done is
     * pressed in the name dialog.
     */
    public void showColorDialog(LocationNameDialog chooser)
    {
        LocationColorDialog dlg = new LocationColorDialog(getContext(), R.style.m_dialog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();

        dlg.backButton.setOnClickListener(view->onCloseClicked(dlg, view));
        dlg.pinkLayout.setOnClickListener(view-> onPinkSelected(chooser, dlg, view));
        dlg.redLayout.setOnClickListener(view->onRedSelected(chooser, dlg, view));
        dlg.orangeLayout.setOnClickListener(view->onOrangeSelected(chooser, dlg, view));
        dlg.lightOrangeLayout.setOnClickListener(view->onLightOrangeSelected(chooser, dlg, view));
        dlg.greenLayout.setOnClickListener(view->onGreenSelected(chooser, dlg, view));
        dlg.lightGreenLayout.setOnClickListener(view->onLightGreenSelected(chooser, dlg, view));
        dlg.darkGreenLayout.setOnClickListener(view->onDarkGreenSelected(chooser, dlg, view));
        dlg.lightBlueLayout.setOnClickListener(view->onLightBlueSelected(chooser, dlg, view));
        dlg.blueLayout.setOnClickListener(view->onBlueSelected(chooser, dlg, view));
        dlg.purpleLayout.setOnClickListener(view->onPurpleSelected(chooser, dlg, view));
        dlg.lightPurpleLayout.setOnClickListener(view->onLightPurpleSelected(chooser, dlg, view));
        dlg.darkPinkLayout.setOnClickListener(view-> onDarkPinkSelected(chooser, dlg, view));
    }

    private static void onCloseClicked(LocationColorDialog dlg , View view)
    {
        dlg.dismiss();
    }
    
    /**
     * The codes set by these handlers match onBindViewHolder: pink 1, red 2, orange 3, light
     * orange 4, green 5, light green 6, dark green 7, light blue 8, blue 9, purple 10, light
     * purple 11, dark pink 12.
     */
    private static void onPinkSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_pink_circle);
        chooser.colorImage.setTag(1);
        dialog.dismiss();
    }
    
    private static void onRedSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_red_circle);
        chooser.colorImage.setTag(2);
        dialog.dismiss();
    }
    
    private static void onOrangeSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_orange_circle);
        chooser.colorImage.setTag(3);
        dialog.dismiss();
    }

    private static void onLightOrangeSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_light_orange_circle);
        chooser.colorImage.setTag(4);
        dialog.dismiss();
    }

    private static void onGreenSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_green_circle);
        chooser.colorImage.setTag(5);
        dialog.dismiss();
    }

    private static void onLightGreenSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_light_green_circle);
        chooser.colorImage.setTag(6);
        dialog.dismiss();
    }

    private static void onDarkGreenSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_dark_green_circle);
        chooser.colorImage.setTag(7);
        dialog.dismiss();
    }

    private static void onLightBlueSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_light_blue_circle);
        chooser.colorImage.setTag(8);
        dialog.dismiss();
    }

    private static void onBlueSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_blue_circle);
        chooser.colorImage.setTag(9);
        dialog.dismiss();
    }

    private static void onPurpleSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_purple_circle);
        chooser.colorImage.setTag(10);
        dialog.dismiss();
    }

    private static void onLightPurpleSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_light_purple_circle);
        chooser.colorImage.setTag(11);
        dialog.dismiss();
    }

    private static void onDarkPinkSelected(LocationNameDialog chooser, LocationColorDialog dialog, View view)
    {
        chooser.colorImage.setImageResource(R.drawable.m_location_dark_pink_circle);
        chooser.colorImage.setTag(12);
        dialog.dismiss();
    }

    /**
     * Used by the inner adapter and holder classes and the page's own methods to read the current
     * list.
     */
    static LocationList getDeviceData(Location_ListPage page) {
        return page.deviceData;
    }

    /**
     * Returns the page's adapter, with the same raw type as the field.
     */
    static RecyclerView.Adapter getAdapter(Location_ListPage page) {
        return page.adapter;
    }
}
