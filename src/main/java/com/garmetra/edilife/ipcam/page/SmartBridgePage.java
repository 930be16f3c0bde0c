/*
 * Shows the bridge's master enable switch and its paired sensors, and opens a sensor's settings
 * page when one is tapped. The constructor shows cached AppState.deviceState data at once and
 * requests fresh state with command 45. Each 45 reply is parsed into AppState.bridgeConfig, copied
 * into deviceState by saveSensorState, and redrawn through updatePage and loadBridgeData. The
 * switch changes only sensorData, which onSave sends with command 44; the 44 reply chains into
 * another 45 get, and pendingBack makes that reply leave the page. SensorAdapter renders
 * sensorData's device list, which is the same list object as deviceState's.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import java.util.ArrayList;
import java.util.List;

import app.model.AppLog;
import app.model.AppState;
import app.model.DeviceInfo;

import bridge.BridgeConfig;

import app.device.model.JsonUtils;

/**
 * Bridge overview with a master enable switch and the list of paired sensors. Tapping a sensor
 * opens the page for its type. Save sends command 44, and its reply triggers a get (45) that
 * refreshes AppState.deviceState.
 */
public class SmartBridgePage extends MyFrameLayout implements View.OnClickListener{
    private String TAG = "SmartBridgePage";
    private  ImageButton enableButton;
    /**
     * Type of the last tapped sensor; only openSensorPage uses it.
     */
    private int sensorType;
    private Boolean debug = false;
    /**
     * Master switch state shown on screen. loadBridgeData sets it from deviceState, and onClick
     * flips it.
     */
    private boolean enabled = false;
    /**
     * Set by onSave so that the 45 reply ending the save chain also goes back. The 45 reply from
     * the constructor finds it false, and the page stays.
     */
    private boolean pendingBack = false;
    private Context context;
    private MainFrame mainFrame;
    private LifeManager lifeManager;
    private RecyclerView sensorList;
    /**
     * Request body for command 44 and the data source of SensorAdapter.
     */
    private BridgeConfig sensorData;
    private SensorAdapter adapter;

    public SmartBridgePage(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        context = getContext();
        this.lifeManager = lifeManager;
        // This waiting view is hidden once a 45 reply parses.
        showWaitingByType(2);
        // deviceState keeps its own copy of this list from saveSensorState, so the cached sensors
        // stay intact.
        AppState.bridgeConfig.smartbridge.device.clear();
        sendCustomCommand("get", AppState.bridgeConfig,45);
        // Cached deviceState is loaded right after the request, so the list shows before the reply
        // arrives; the 45 reply replaces it.
        loadBridgeData();
        // initLayout runs after loadBridgeData because bindViews creates the adapter and
        // refreshToggle reads enabled and sensorData.
        initLayout();
    }

    private void initLayout()
    {
        (LayoutInflater.from(context)).inflate(R.layout.ic_smart_bridge_page, this, true);
        bindViews();
    }

    private void refreshToggle()
    {
        // The sensor list is hidden while the master switch is off. For example, enable 0 in
        // deviceState gives a switch shown off and no list.
        setSwitchState(enabled,enableButton);
        setViewVisible(enabled,sensorList);
    }

    private void notifyAdapter()
    {
        // Reached through sensorList.post from updatePage, so the redraw runs on a later pass of
        // the UI thread.
        adapter.notifyDataSetChanged();
    }

    private void openSensorPage(int index)
    {
        List<DeviceInfo> list = AppState.deviceState.smartbridge.device;
        if((list == null) || (list.size()==0))
            return;
        // Types 2, 4 and 5 open pages 18, 19 and 20 and pass the index on. For example, a type 4
        // sensor at position 1 gives setNextPageAction(context, 19, 1). Any other type opens
        // nothing.
        sensorType = AppState.deviceState.smartbridge.device.get(index).type;
        // sensor type selects the settings page to open
        switch (sensorType)
        {
            case 2:
                MyFrameLayout.setNextPageAction(getContext(), 18,index);
                break;
            case 4:
                MyFrameLayout.setNextPageAction(getContext(), 19,index);
                break;
            case 5:
                MyFrameLayout.setNextPageAction(getContext(), 20,index);
                break;
        }
        // The title becomes the sensor's name, even for a type that opens no page.
        mainFrame.titleText.setText(AppState.deviceState.smartbridge.device.get(index).name);
    }

    public void bindViews() {
        sensorList = (RecyclerView) findViewById(R.id.ic_smart_bridge_sensor_lst_view);
        enableButton = (ImageButton) findViewById(R.id.ic_smart_bridge_enable);
        sensorList.setHasFixedSize(false);
        sensorList.setLayoutManager(new LinearLayoutManager(context));
        // The adapter reads sensorData, so loadBridgeData must have run before this point.
        adapter = new SensorAdapter();
        sensorList.setAdapter(adapter);
        sensorList.setItemAnimator(new DefaultItemAnimator());
        enableButton.setOnClickListener(this);
        refreshToggle();
    }

    /**
     * sensorData gets its own copy of enable but shares deviceState's device list. The adapter
     * therefore reads the stored sensors directly, while a toggle stays unsent until onSave.
     */
    public void loadBridgeData() {
        if(appState == null)
            return;
        // A new BridgeConfig is built on each call. Any updatePage, including the one from a 45
        // reply, therefore drops an unsaved toggle made on the previous sensorData.
        sensorData = new BridgeConfig();
        sensorData.smartbridge.enable = AppState.deviceState.smartbridge.enable;
        sensorData.smartbridge.device = AppState.deviceState.smartbridge.device;
        enabled = isValueOne(sensorData.smartbridge.enable);
        // Logs the sensor count on every load, regardless of debug.
        Log.e(TAG,"sensor number = "+sensorData.smartbridge.device.size());
    }

    /**
     * Copies the device list, so bridgeConfig keeps its own list while deviceState and, after
     * loadBridgeData, sensorData share one.
     */
    public void saveSensorState() {
        // Runs only after a 45 reply has parsed and before updatePage reads deviceState.
        AppState.deviceState.smartbridge.enable = AppState.bridgeConfig.smartbridge.enable;
        AppState.deviceState.smartbridge.number = AppState.bridgeConfig.smartbridge.number;
        AppState.deviceState.smartbridge.device = new ArrayList<>(AppState.bridgeConfig.smartbridge.device);
    }

    @Override
    public void onDataReceived(int code, int command, byte[] data, int length) {
        String response = new String(data, 0, length);
        // 44: smart bridge settings stored, 45: smart bridge state received
        if (command == 44) {
            if(debug)
            {
                Log.e(TAG,"SET SMART_BRIDGE SUCCESS,str =\n"+new String(data, 0, length));
            }
            if(AppState.bridgeConfig == null)
                AppState.bridgeConfig = new BridgeConfig();
            // The get is sent with an emptied device list, and a BridgeConfig is created first if
            // none is held, as in the constructor's request.
            AppState.bridgeConfig.smartbridge.device.clear();
            sendCustomCommand("get", AppState.bridgeConfig,45);
        }
        else if (command == 45) {
            if(debug)
            {
                Log.e(TAG,"GET SMART_BRIDGE SUCCESS,str =\n"+response);
            }
            // An unparsable reply returns here with the waiting view still shown and pendingBack
            // still set.
            AppState.bridgeConfig = JsonUtils.parseCommand(response, BridgeConfig.class);
            if (AppState.bridgeConfig == null) {
                return;
            }
            hidePageWaiting();
            saveSensorState();
            // updatePage reloads sensorData from the new deviceState, so the size check below sees
            // the bridge's list.
            updatePage();
            // An empty list, such as a bridge with no paired sensors, shows the no-pair error but
            // still lets a pending back go through.
            if(sensorData.smartbridge.device.size() <= 0)
            {
                showError(getResources().getString(R.string.m_no_pair));
            }
            // Only a reply that follows onSave leaves the page. The flag is cleared first so a
            // later reply does not go back again.
            if(pendingBack)
            {
                pendingBack = false;
                setAction(getContext(), "action.back");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The toggle updates only the screen and sensorData's enable, as 1 or 0. Nothing is sent
        // until onSave, and row clickability still follows deviceState.
        if (view.getId() == R.id.ic_smart_bridge_enable) {
            view.setEnabled(false);
            enabled = !enabled;
            setSwitchState(enabled, view);
            setViewVisible(enabled, sensorList);
            if(enabled)
                sensorData.smartbridge.enable = 1;
            else
                sensorData.smartbridge.enable = 0;
            view.setEnabled(true);
        }
    }

    @Override
    public void onPageLeave() {
        // Leaving this way sends nothing, so an unsaved master toggle is dropped.
        this.mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
    }

    @Override
    public void loadData() {
        sendCustomCgi();
    }

    @Override
    public void setBtnStyle(int withReset) {
        styleButton(mainFrame.rightButton, R.drawable.m_done, 0,true);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.ic_smart_bridge);
    }

    @Override
    public void onSave() {
        // pendingBack is set before sending, so the 45 reply that ends this save chain returns to
        // the previous page.
        pendingBack = true;
        showWaitingByType(1);
        // sensorData carries the toggled enable together with the device list it shares with
        // deviceState.
        sendCustomCommand("set", sensorData,44);
    }

    @Override
    public void updatePage() {
        // Reloads sensorData from deviceState, which drops an unsaved toggle, then redraws the
        // switch and, after a post, the list.
        AppLog.currentPage = getPageIndex(getClass().getSimpleName());
        loadBridgeData();
        refreshToggle();
        sensorList.post(() -> notifyAdapter());
    }

    /**
     * Rows come from sensorData.smartbridge.device in list order. Each row's position is also the
     * index that openSensorPage uses.
     */
    public class SensorAdapter extends RecyclerView.Adapter<SensorAdapter.SensorViewHolder> {
        @NonNull
        @Override
        public SensorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = (LayoutInflater.from((parent.getContext())))
                    .inflate(R.layout.m_location_dev_list_page_item, parent, false);
            return new SensorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SensorViewHolder holder, int position) {
            if(sensorData.smartbridge.device.size() <= 0)
                return;
            holder.cardView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The state, alarm, update, events and power views of the shared item layout start
            // hidden for every bound row; only type 4 shows the state row again below.
            holder.cardView.setVisibility(VISIBLE);
            holder.stateLayout.setVisibility(GONE);
            holder.alarmButton.setVisibility(GONE);
            holder.updateButton.setVisibility(GONE);
            holder.eventsIcon.setVisibility(GONE);
            holder.powerButton.setVisibility(GONE);
            Log.e(TAG,"nEnable = "+AppState.deviceState.smartbridge.enable);
            // Rows become unclickable when the stored master flag is 0. The flag is read from
            // deviceState rather than sensorData, so an unsaved switch change does not alter it.
            if(AppState.deviceState.smartbridge.enable == 0)
                holder.itemLayout.setEnabled(false);
            holder.nameText.setText(sensorData.smartbridge.device.get(position).name);
            // The info text takes the first matching state: offline, then disabled (left blank for
            // type 4), then low battery, else blank. For example, online 1, enable 0 and type 2
            // show the disabled string.
            if(sensorData.smartbridge.device.get(position).online == 0)
                holder.infoText.setText(getResources().getString(R.string.ic_smart_bridge_setting_offline_status));
            else if(sensorData.smartbridge.device.get(position).enable == 0)
            {
                if(sensorData.smartbridge.device.get(position).type == 4)
                    holder.infoText.setText("");
                else
                    holder.infoText.setText(getResources().getString(R.string.ic_disable));
            }
            else if(sensorData.smartbridge.device.get(position).lowBattery == 1)
                holder.infoText.setText(getResources().getString(R.string.ic_str_push_low_battery));
            else
                holder.infoText.setText("");

            // The type picks the icon. Only type 4 shows the state row, and only while online;
            // temperatureUnit 1 gives ℉, and any other value gives ℃.
            switch (sensorData.smartbridge.device.get(position).type)
            {
                case 2:
                    holder.deviceIcon.setImageResource(R.drawable.event_pir);
                    break;
                case 5:
                    holder.deviceIcon.setImageResource(R.drawable.ic_door);
                    break;
                case 4:
                    holder.deviceIcon.setImageResource(R.drawable.ic_humidity_temperature_down);
                    holder.stateLayout.setVisibility(VISIBLE);
                    if(sensorData.smartbridge.device.get(position).online == 1)
                    {
                        if(sensorData.smartbridge.device.get(position).temperatureUnit == 1)
                            holder.temperatureText.setText(sensorData.smartbridge.device.get(position).temperature+" ℉");
                        else
                            holder.temperatureText.setText(sensorData.smartbridge.device.get(position).temperature+" ℃");
                        holder.moistureText.setText(sensorData.smartbridge.device.get(position).humidity+" %");
                    }
                    else
                        holder.stateLayout.setVisibility(GONE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Counts the same list that onBindViewHolder reads, so bound positions stay within it.
            return sensorData.smartbridge.device.size();
        }

        public class SensorViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public LinearLayout itemLayout;
            public ImageView deviceIcon;
            public ImageButton updateButton;
            public ImageButton alarmButton;
            public TextView nameText;
            public TextView infoText;
            public LinearLayout stateLayout;
            public ImageView temperatureIcon;
            public TextView temperatureText;
            public ImageView moistureIcon;
            public TextView moistureText;
            public ImageButton powerButton;
            public ImageView eventsIcon;

            public SensorViewHolder(@NonNull View view) {
                super(view);
                this.cardView = (CardView) view.findViewById(R.id.m_location_dev_list_page_item_lay_card);
                this.itemLayout = (LinearLayout) view.findViewById(R.id.m_location_dev_list_page_item_lay_item);
                this.deviceIcon = (ImageView) view.findViewById(R.id.m_location_dev_list_page_item_btn_dev);
                this.updateButton = (ImageButton) view.findViewById(R.id.m_location_dev_list_page_item_btn_update);
                this.alarmButton = (ImageButton) view.findViewById(R.id.m_location_dev_list_page_item_btn_alarm);
                this.nameText = (TextView) view.findViewById(R.id.m_location_dev_list_page_item_txt_name);
                this.infoText = (TextView) view.findViewById(R.id.m_location_dev_list_page_item_txt_info);
                this.stateLayout = (LinearLayout) view.findViewById(R.id.m_location_dev_list_page_item_lay_state);
                this.temperatureIcon = (ImageView) view.findViewById(R.id.m_location_dev_list_page_item_imv_temperature);
                this.temperatureText = (TextView) view.findViewById(R.id.m_location_dev_list_page_item_txt_temperature);
                this.moistureIcon = (ImageView) view.findViewById(R.id.m_location_dev_list_page_item_imv_moisture);
                this.moistureText = (TextView) view.findViewById(R.id.m_location_dev_list_page_item_txt_moisture);
                this.powerButton = (ImageButton) view.findViewById(R.id.m_location_dev_list_page_item_btn_power);
                this.eventsIcon = (ImageView) view.findViewById(R.id.m_location_dev_list_page_item_imv_events);
                // The device icon is resized from dimension resources for every created holder.
                deviceIcon.getLayoutParams().height = (int)(getResources().getDimension(R.dimen.ic_img_height));
                deviceIcon.getLayoutParams().width = (int)(getResources().getDimension(R.dimen.ic_img_width));
                // The listener is set once per holder. The row it acts on is read from the adapter
                // position at click time, so a recycled holder opens its current sensor.
                itemLayout.setOnClickListener(view1 -> this.onItemClick(view1));
            }

            private void onItemClick(View view)
            {
                // A row disabled in onBindViewHolder ignores taps. NO_POSITION covers a holder
                // that no longer maps to an adapter row.
                if(itemLayout.isEnabled() == false)
                    return;
                if(this.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
              // The adapter position is used as an index into deviceState's list, which is the
              // same list the adapter displays.
              SmartBridgePage.this.openSensorPage(this.getAdapterPosition());
            }
        }
    }

}
