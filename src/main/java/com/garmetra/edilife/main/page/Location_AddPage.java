/*
 * Creates a new location from a typed name and a chosen color, and assigns any devices the user
 * ticks to it. The constructor loads devices from DatabaseManager and the saved locations from
 * AppPreferences, then shows the devices in a RecyclerView whose adapter keeps one selected flag
 * per device. The color chooser is a LocationColorDialog; each color choice sets the icon's
 * drawable and an Integer tag, and that tag is what saveLocation stores as the location's
 * background. validateName only reports an empty name; saveLocation stores whatever text the field
 * holds. Toasts, focus and keyboard changes go through post, so they run on the UI thread.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;

import app.device.model.LocationList;
import app.device.store.DeviceInfo;
import app.dialog.LocationColorDialog;

import java.util.List;

import util.AppPreferences;

/**
 * The type Location add page.
 */
public class Location_AddPage extends FrameLayout {

    private RecyclerView devicesList;
    private DatabaseManager databaseManager;

    private EditText nameField;
    private FrameLayout colorButton;
    private ImageView colorIcon;

    /**
     * Read once at construction; saveLocation appends to it, and onBindViewHolder looks location
     * names up in it.
     */
    private LocationList locationData;
    /**
     * Loaded once and not reloaded on this page, so its size stays equal to the length of the
     * adapter's selected array.
     */
    private List<DeviceInfo> devices;
    private LocationAdapter adapter;

    /**
     * Instantiates a new Location add page.
     *
     * @param context the context
     */
    public Location_AddPage(Context context) {
        super(context);

        databaseManager = DatabaseManager.getInstance( context );
        devices = databaseManager.getDevices();
        locationData = AppPreferences.getLocations( context );

        LayoutInflater.from(context).inflate(R.layout.m_location_add_page, this, true);

        nameField = findViewById(R.id.m_location_add_edt_name);
        colorButton = findViewById(R.id.m_location_add_lay_color);
        colorIcon = findViewById(R.id.m_location_add_imv_color);
        devicesList = findViewById(R.id.m_location_add_lst_view);

        nameField.setOnFocusChangeListener( (v, hasFocus) -> onNameFocusChanged(v, hasFocus) );
        // Each tap builds and shows a new dialog through showColorPicker.
        colorButton.setOnClickListener( v -> onColorClick( v ) );

        devicesList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager( context );
        devicesList.setLayoutManager( layoutManager );
        // The flag array is sized from the device count at this moment; unlike the device page,
        // this list has no extra rows.
        adapter = new LocationAdapter( devices.size() );
        devicesList.setAdapter( adapter );
        devicesList.setItemAnimator( new DefaultItemAnimator() );

        // Pink with tag 1 is the default, so saving without opening the picker stores background
        // 1.
        colorIcon.setImageResource(R.drawable.m_location_pink_circle);
        colorIcon.setTag( 1 );
    }

    private void showColorPicker() {
        // Each color option applies its color and then dismisses the dialog; the back button only
        // dismisses, leaving the current choice in place.
        final LocationColorDialog dialog = new LocationColorDialog( getContext(), R.style.m_dialog );
        dialog.setCancelable( true );
        dialog.setCanceledOnTouchOutside( true );
        dialog.show();
        // Listeners are attached after show, on views the dialog exposes as fields.
        dialog.backButton.setOnClickListener( (v)->dismissDialog(dialog, v) );
        dialog.pinkLayout.setOnClickListener( (v)->selectPinkCircle(dialog, v) );
        dialog.redLayout.setOnClickListener( (v)->selectRedCircle(dialog, v) );
        dialog.orangeLayout.setOnClickListener( (v)->selectOrangeCircle(dialog, v) );
        dialog.lightOrangeLayout.setOnClickListener( (v)->selectLightOrangeCircle(dialog, v) );
        dialog.greenLayout.setOnClickListener( (v)->selectGreenCircle(dialog, v) );
        dialog.lightGreenLayout.setOnClickListener( (v)->selectLightGreenCircle(dialog, v) );
        dialog.darkGreenLayout.setOnClickListener( (v)->selectDarkGreenCircle(dialog, v) );
        dialog.lightBlueLayout.setOnClickListener( (v)->selectLightBlueCircle(dialog, v) );
        dialog.blueLayout.setOnClickListener( (v)->selectBlueCircle(dialog, v) );
        dialog.purpleLayout.setOnClickListener( (v)->selectPurpleCircle(dialog, v) );
        dialog.lightPurpleLayout.setOnClickListener( (v)->selectLightPurpleCircle(dialog, v) );
        dialog.darkPinkLayout.setOnClickListener( (v)->selectDarkPinkCircle(dialog, v) );
    }

    private static void dismissDialog( LocationColorDialog dialog, View view ) {
        dialog.dismiss();
    }

    /**
     * Each select method keeps a drawable paired with its tag number, and that tag becomes
     * Location2.background on save.
     */
    private void selectPinkCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_pink_circle);
        // The tag must stay an Integer because saveLocation casts it with (Integer); the select
        // methods use the numbers 1 to 12.
        colorIcon.setTag( 1 );
        dialog.dismiss();
    }

    private void selectRedCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_red_circle);
        colorIcon.setTag( 2 );
        dialog.dismiss();
    }

    private void selectOrangeCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_orange_circle);
        colorIcon.setTag( 3 );
        dialog.dismiss();
    }

    private void selectLightOrangeCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_light_orange_circle);
        colorIcon.setTag( 4 );
        dialog.dismiss();
    }

    private void selectGreenCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_green_circle);
        colorIcon.setTag( 5 );
        dialog.dismiss();
    }

    private void selectLightGreenCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_light_green_circle);
        colorIcon.setTag( 6 );
        dialog.dismiss();
    }

    private void selectDarkGreenCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_dark_green_circle);
        colorIcon.setTag( 7 );
        dialog.dismiss();
    }

    private void selectLightBlueCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_light_blue_circle);
        colorIcon.setTag( 8 );
        dialog.dismiss();
    }

    private void selectBlueCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_blue_circle);
        colorIcon.setTag( 9 );
        dialog.dismiss();
    }

    private void selectPurpleCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_purple_circle);
        colorIcon.setTag( 10 );
        dialog.dismiss();
    }

    private void selectLightPurpleCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_light_purple_circle);
        colorIcon.setTag( 11 );
        dialog.dismiss();
    }

    private void selectDarkPinkCircle( LocationColorDialog dialog, View view ) {
        colorIcon.setImageResource(R.drawable.m_location_dark_pink_circle);
        colorIcon.setTag( 12 );
        dialog.dismiss();
    }


    private void focusField( EditText editText ) {
        // Null falls back to the name field, the page's only text field.
        if( null == editText ) {
            nameField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameField, 0);
        } else {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    private void showToast(String msg) {
        // A short toast centered on screen; validateName reaches it through postToast.
        Toast t = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    private void postToast(String msg) {
        this.post(()->showToast(msg));
    }

    private void postHideKeyboard() {
        // hideKeyboard uses this view's window token, so it hides the keyboard whichever child had
        // focus.
        this.post( this::hideKeyboard );
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    private void postFocus( EditText field ) {
        this.post( ()->focusField(field) );
    }

    @Override
    protected void onVisibilityChanged( View changedView, int visibility ) {
        super.onVisibilityChanged( changedView, visibility );
        // isShown also checks ancestors; when the page actually appears the name field gets focus
        // and the keyboard, and any other visibility change hides the keyboard.
        if( View.VISIBLE == visibility && isShown() ) {
            postFocus( nameField );
        }
        else {
            postHideKeyboard();
        }
    }

    /**
     * Save location.
     */
    public void saveLocation() {
        // Location2 is an inner class of LocationList, so it is created through the loaded list
        // instance.
        LocationList.Location2 loc = locationData.new Location2();
        loc.name = nameField.getText().toString();
        // Read back from the icon's tag, which the select methods keep in step with the drawable.
        loc.background = (Integer)colorIcon.getTag();

        // Pick the label gravity from the current time
        int rnum = (int)(System.currentTimeMillis()%4 );
        // For a positive clock value the remainder is 0 to 3; for example a reading of 1003 ms
        // gives 3 and BOTTOM|RIGHT. The final else is reached only for a negative remainder.
        if( 0 == rnum ) loc.txtGravity = Gravity.CENTER;
        else if( 1 == rnum ) loc.txtGravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        else if( 2 == rnum ) loc.txtGravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        else if( 3 == rnum ) loc.txtGravity = Gravity.BOTTOM|Gravity.RIGHT;
        else loc.txtGravity = Gravity.CENTER;
        // The id is a second clock reading written as a decimal string, so it can differ from the
        // value used for gravity; devices refer to the location by this id.
        loc.id = Long.toString( System.currentTimeMillis() );
        // The location is saved before any device is pointed at its id.
        AppPreferences.addLocation( this.getContext(), locationData, loc );

        boolean needUpdate = false;
        // Only ticked devices are changed; unticked ones keep their current location, so this
        // never clears a device from another location.
        for( int i=0; i < devices.size(); i++ ) {
            if( adapter.selected[i] ) {
                devices.get( i ).location = loc.id;
                needUpdate = true;
            }
        }
        // The full device list is written back only when at least one device was ticked.
        if( needUpdate )
            databaseManager.replaceAllDevices( devices );
    }

    private void onNameFocusChanged(View view, boolean hasFocus) {
        // Hides the keyboard when the name field loses focus; gaining focus does nothing here.
        if( !hasFocus ) {
            postHideKeyboard();
        }
    }

    private void onColorClick(View view) {
        showColorPicker();
    }

    /**
     * Validate name boolean.
     *
     * @return the boolean
     */
    public boolean validateName() {
        // An empty name shows a toast, refocuses the field and returns false; a name of only
        // spaces passes, since the text is not trimmed.
        if( 0 == nameField.getText().toString().length() ) {
            postToast(getResources().getString( R.string.m_input_location ));
            postFocus(nameField);
            return false;
        }
        return true;
    }

    /**
     * The type Location adapter.
     */
    public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
        /**
         * The Selected.
         */
        public boolean selected[];

        /**
         * Instantiates a new Location adapter.
         *
         * @param devCount the dev count
         */
        public LocationAdapter(int devCount) {
            // Every device starts unticked; index i matches devices.get(i).
            selected = new boolean[devCount];
            for( int i=0; i < devCount; i++ )
                selected[i] = false;
        }

        @Override
        public void onBindViewHolder(LocationViewHolder holder, int position) {
            // Binding reads the tick state from selected, so a recycled row shows the right icon
            // after scrolling.
            holder.deviceNameText.setText( devices.get( position ).name );
            holder.selectIcon.setImageResource( selected[position] ? R.drawable.m_selected : R.drawable.m_unselect );
            // Cleared first so a recycled row does not keep a previous device's location name; a
            // device with no or unknown location id shows an empty label.
            holder.locationNameText.setText( "" );
            String locId = devices.get( position ).location;
            if( locId != null && locId.length() > 0 ) {
                for (int i = 0; i < locationData.location.size(); i++) {
                    if (locId.equals(locationData.location.get(i).id)) {
                        holder.locationNameText.setText(locationData.location.get(i).name);
                    }
                }
            }
        }

        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.m_location_add_page_item, parent, false);
            return new LocationViewHolder( view );
        }

        @Override
        public int getItemCount() {
            // Every row is a device; there is no add row on this page.
            return devices.size();
        }

        /**
         * The type Location view holder.
         */
        public class LocationViewHolder extends RecyclerView.ViewHolder {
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
             * Instantiates a new Location view holder.
             *
             * @param itemView the item view
             */
            public LocationViewHolder( View itemView ) {
                super( itemView );
                card = itemView.findViewById( R.id.m_location_add_item_lay_card );
                selectIcon = itemView.findViewById( R.id.m_location_add_item_select );
                deviceNameText = itemView.findViewById( R.id.m_location_add_item_txt_dev );
                locationNameText = itemView.findViewById( R.id.m_location_add_item_txt_location );

                card.setOnClickListener( v -> onItemClick( v ) );
            }

            private void onItemClick(View v) {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                // Toggles the tick for this device and updates the icon in place; saveLocation
                // later reads the same array by index.
                selected[getAdapterPosition()] = !selected[getAdapterPosition()];
                if( !selected[getAdapterPosition()] )
                    selectIcon.setImageResource(R.drawable.m_unselect);
                else
                    selectIcon.setImageResource(R.drawable.m_selected);
            }
        }
    }
}
