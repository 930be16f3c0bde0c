/*
 * Shows the add-device screen, which lists devices found by a local search and nearby Wi-Fi
 * networks, and records which row the user picks. updateSearchItems and updateWifiItems rebuild
 * the two lists, and each row carries a DeviceItemHolder tag that keeps its position and device
 * data. A row or manual-entry click stores the selected kind and position, then sends a local
 * "next" broadcast, and the getSeled* getters later read the chosen row back. The selection is
 * stored only as a child position, so the lists must not be rebuilt between the click and the
 * getter calls. addToDatabase then turns the login data from setLoginData into a saved DeviceInfo.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;

import app.device.model.DeviceState2;
import app.device.model.SearchRequest;
import app.device.store.DeviceInfo;
import util.WifiUtils;

import java.util.List;

public class AddDevicePage extends FrameLayout {

    /**
     * Fetched on first use in startWifiScan from the application context, so the page does not
     * hold the service before a scan is asked for.
     */
    private WifiManager wifiManager = null;

    private int selectedType = 0;//1:search item; 2:wi-fi item; 3:manual
    /**
     * Child position of the chosen row, inside whichever layout selectedType points to; it is
     * copied from the row holder's index.
     */
    private int selectedIndex = 0;
    /**
     * Holds the last non-null value given to setLoginData; addToDatabase reads the protocol
     * version from this field.
     */
    private DeviceState2 loginData = null;

    private LinearLayout wifiLayout = null;
    private LinearLayout wifiItemLayout = null;
    private LinearLayout searchItemLayout = null;
    private LinearLayout manuallyLayout = null;
    private ImageButton permissionBtn = null;


    /**
     * When wifiPermission is false, the permission button is shown and the Wi-Fi area is drawn
     * with the gray background; showWifiPage undoes both once permission exists.
     */
    public AddDevicePage(Context context, boolean wifiPermission) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_add_device_page, this, true);

        wifiLayout = (LinearLayout) findViewById(R.id.m_add_dev_lay_wifi);

        wifiItemLayout = (LinearLayout) findViewById(R.id.m_add_dev_lay_wifi_item);
        searchItemLayout = (LinearLayout) findViewById(R.id.m_add_dev_lay_search_item);

        manuallyLayout = (LinearLayout) findViewById(R.id.m_add_dev_lay_manually);
        manuallyLayout.setOnClickListener(view -> AddDevicePage.this.onManualClicked(view));

        permissionBtn = (ImageButton) findViewById(R.id.m_add_dev_wifi_btn_permission);
        permissionBtn.setOnClickListener(view -> AddDevicePage.this.onPermissionClicked(view));

        if (!wifiPermission) {
            permissionBtn.setVisibility(VISIBLE);
            wifiLayout.setBackground(getResources().getDrawable(R.drawable.m_oval_box_bg_gray));
        }
    }

    public DeviceState2 getLoginData() {
        return loginData;
    }


    /**
     * Picks the search or Wi-Fi layout from selectedType and reads the holder tagged on the child
     * at selectedIndex; the same lookup is repeated in getSeledMacAddr and getSeledProtocolVer.
     */
    public String getSeledDUID() {
        DeviceItemHolder holder = null;
        if (selectedType == 1) {
            View itemView = searchItemLayout.getChildAt(selectedIndex);
            holder = (DeviceItemHolder) itemView.getTag();
        } else if (selectedType == 2) {
            View itemView = wifiItemLayout.getChildAt(selectedIndex);
            holder = (DeviceItemHolder) itemView.getTag();
        }
        return holder.duid;
    }


    /**
     * Always reads the search list, whatever selectedType is, so the result only applies after a
     * search-list pick.
     */
    public String getSeledIPAddr() {
        View itemView = searchItemLayout.getChildAt(selectedIndex);
        DeviceItemHolder holder = (DeviceItemHolder) itemView.getTag();
        return holder.ip;
    }


    public String getSeledMacAddr() {
        DeviceItemHolder holder = null;
        if (selectedType == 1) {
            View itemView = searchItemLayout.getChildAt(selectedIndex);
            holder = (DeviceItemHolder) itemView.getTag();
        } else if (selectedType == 2) {
            View itemView = wifiItemLayout.getChildAt(selectedIndex);
            holder = (DeviceItemHolder) itemView.getTag();
        }
        return holder.mac;
    }


    /**
     * An unparsable or null version string falls back to 0. Wi-Fi rows never set protocolVersion,
     * so for type 2 Long.parseLong(null) throws, the catch keeps 0, and 0 is returned.
     */
    public long getSeledProtocolVer() {
        long ver = 0;
        DeviceItemHolder holder = null;
        if (selectedType == 1) {
            View itemView = searchItemLayout.getChildAt(selectedIndex);
            holder = (DeviceItemHolder) itemView.getTag();
        } else if (selectedType == 2) {
            View itemView = wifiItemLayout.getChildAt(selectedIndex);
            holder = (DeviceItemHolder) itemView.getTag();
        }
        try { ver = Long.parseLong(holder.protocolVersion); } catch (Exception e) { }
        return ver;
    }


    /**
     * The row's label holds the SSID because updateWifiItems writes result.SSID into nameText, so
     * reading the label gives back the network name.
     */
    public String getSeledSSID() {
        View itemView = wifiItemLayout.getChildAt(selectedIndex);
        DeviceItemHolder holder = (DeviceItemHolder) itemView.getTag();
        return holder.nameText.getText().toString();
    }


    public int getSeledType() {
        return selectedType;
    }


    /**
     * Like getSeledIPAddr and getVendor, this reads only the search list, since only search rows
     * carry a web port.
     */
    public int getSeledWebPort() {
        View itemView = searchItemLayout.getChildAt(selectedIndex);
        DeviceItemHolder holder = (DeviceItemHolder) itemView.getTag();
        return holder.webPort;
    }


    public String getVendor() {
        View itemView = searchItemLayout.getChildAt(selectedIndex);
        DeviceItemHolder holder = (DeviceItemHolder) itemView.getTag();
        return holder.vendor;
    }


    /**
     * deviceType is chosen in order: the three listed models give 3 with deviceSubNo 1, then an
     * "IC" prefix gives 1 and an "SP" prefix gives 2, else 0. The listed models also start with
     * "IC", so the explicit check must come first or they would get 1.
     */
    public void addToDatabase(DatabaseManager manager, DeviceState2 loginData, String user,
                              String name, String pwd) {
        DeviceInfo device = new DeviceInfo();
        int deviceType = 0;
        if(loginData.basic.model.equalsIgnoreCase("IC-6220DC")
                || loginData.basic.model.equalsIgnoreCase("IC-6230DC")
                || loginData.basic.model.equalsIgnoreCase("IC-3210W")) {
            deviceType = 3;
            device.deviceSubNo = 1;
        } else if (loginData.basic.model.indexOf("IC") == 0) {
            deviceType = 1;
        } else if (loginData.basic.model.indexOf("SP") == 0) {
            deviceType = 2;
        }

        // The vendor comes from the currently selected search-list row, not from loginData.
        device.vendor = getVendor();
        Log.e("yoyo", "add2DB local search, vendor = " + getVendor());

        int protVer = 0;
        // Parsed from the field set by setLoginData, not from the loginData parameter; a missing
        // or bad value leaves protVer at 0.
        try { protVer = Integer.parseInt(this.loginData.basic.protocolVersion); } catch (Exception e) { Log.e("Add Device", "Get protocol version error"); }

        // Below version 50000, unless user is exactly 64 characters long, the duid is the MAC plus
        // a random number from 1 to 1000000; for example, MAC "AABBCCDDEEFF" with a draw of 4821
        // gives "AABBCCDDEEFF4821". Otherwise the user string itself is the duid.
        if (protVer < 50000 && user.length() != 64) {
            device.duid = loginData.basic.mac + (int)(Math.random() * 1000000 + 1);
        } else {
            device.duid = user;
        }

        device.mac = loginData.basic.mac;
        device.pnv = loginData.basic.pnv;
        device.modelName = loginData.basic.model;
        device.deviceType = deviceType;
        device.name = loginData.basic.name;
        device.username = name;
        device.password = pwd;
        DeviceState2.NetworkInfo2 netInfo = loginData.network;
        // ipType 1 takes the static address. Any other value takes the DHCP address.
        if (netInfo.ipType == 1) device.lanIp = netInfo.staticIp;
        else device.lanIp = netInfo.dhcpIp;
        device.lanPort = netInfo.httpPort;

        // Every field must be filled before this call, because the manager receives the finished
        // DeviceInfo.
        manager.saveDevice(device);
    }


    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process that are
     * registered for this action get it.
     */
    public void sendLocalPermissionBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.mainframe.callback.action.loacal.permission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    /**
     * The toast helpers may be called off the main thread, because showToastOnMain posts the work
     * to the view's thread.
     */
    public void showAlreadyAddedToast() {
        String text = getResources().getString(R.string.m_already_add);
        showToastOnMain(text);
    }


    public void showUnableConnectToast() {
        String text = getResources().getString(R.string.m_unable_connect);
        showToastOnMain(text);
    }


    public void showModelNotSupportToast() {
        String text = getResources().getString(R.string.m_model_not_support);
        showToastOnMain(text);
    }


    public void setLoginData(DeviceState2 loginData) {
        // A null argument is ignored, so an earlier login result is kept rather than cleared.
        if (loginData != null) this.loginData = loginData;
    }


    public void setSeledType(int type) {
        this.selectedType = type;
    }


    public void showWifiPage() {
        wifiLayout.setBackground(getResources().getDrawable(R.drawable.m_oval_box_bg));
        permissionBtn.setVisibility(GONE);
    }


    /**
     * Returns false when no WifiManager is available or Wi-Fi is off. Otherwise it returns whether
     * the scan request was accepted, and the results are read later by updateWifiItems.
     */
    public boolean startWifiScan() {
        if (wifiManager == null) wifiManager = (WifiManager) this.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) return wifiManager.startScan();
        return false;
    }


    public boolean updateSearchItems(List<SearchRequest> searchList, List<DeviceInfo> devList) {
        // Views may only be changed on the main thread, so a call from another thread does nothing
        // and returns false.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Warning", "updateSearchItems must run on main thread");
            return false;
        }

        View itemView = null;
        LayoutInflater inflater = null;

        int itemIndex = 0;
        String toast = "";

        searchItemLayout.removeAllViews();
        // A result is skipped if its vendor is not the fixed vendor string, if its model starts
        // with "EW" or "AI", if its MAC is already in devList, if it has no protocol version, or
        // if that version is below 40000.
        for (int m = 0; m < searchList.size(); m++) {
            SearchRequest item = searchList.get(m);
            if (!item.searchVendor.equalsIgnoreCase("GARMETRA")) continue;
            if (item.searchModel.indexOf("EW") == 0
                    || item.searchModel.indexOf("AI") == 0) continue;

            int n = 0;
            // The inner loop stops at the first MAC match. If nothing matches, n ends at
            // devList.size(), so with 3 saved devices and no match n is 3 and exists is false.
            for (n = 0 ; n < devList.size(); n++) {
                DeviceInfo dInfo = devList.get(n);
                if (item.searchMac.equalsIgnoreCase(dInfo.mac)) break;
            }

            //If this item not added, then add it into list view
            final boolean exists = devList.size() > n;
            if (!exists) {
                if (item.searchProtocolVersion == null) continue;

                int protVer = 0;
                // A version that is not a number stays 0 and fails the 40000 check, so such a
                // device is never listed.
                try { protVer = Integer.valueOf(item.searchProtocolVersion); } catch (NumberFormatException e) { }
                if (40000 > protVer) continue;

                inflater = LayoutInflater.from(getContext());
                itemView = (LinearLayout) inflater.inflate(R.layout.m_add_device_page_lst_item, null);
                itemView.setOnClickListener(view -> AddDevicePage.this.onSearchItemClicked(view));

                DeviceItemHolder holder = new DeviceItemHolder();
                holder.icon = (ImageView) itemView.findViewById(R.id.m_add_dev_search_icon_devcice);
                holder.nameText = (TextView) itemView.findViewById(R.id.m_add_dev_search_txt_name);
                holder.addedIcon = (ImageView) itemView.findViewById(R.id.m_add_dev_search_icon_added);

                // Models with neither prefix keep whatever icon the row layout sets by default.
                if (item.searchModel.indexOf("IC") == 0)
                    holder.icon.setImageResource(R.drawable.m_sicon_camera);
                else if (item.searchModel.indexOf("SP") == 0)
                    holder.icon.setImageResource(R.drawable.m_sicon_plug);

                if (null == item.searchName) {
                    if (null == item.searchMac) {
                        toast += (item.searchModel);
                        holder.nameText.setText(item.searchModel);
                    } else {
                        toast += (item.searchMac);
                        holder.nameText.setText(item.searchMac);
                    }
                    if (m < searchList.size() - 1) toast += ", ";
                } else {
                    toast += item.searchName;
                    if (m < searchList.size() - 1) toast += ", ";
                    holder.nameText.setText(item.searchName);
                }

                holder.addedIcon.setVisibility(View.GONE);

                // itemIndex only counts rows that are actually added, so holder.index matches the
                // row's child position in searchItemLayout, which the getSeled* getters depend on.
                holder.index = itemIndex;
                itemIndex++;

                // A uid of 64 or more characters is used as the duid; otherwise the upper-cased
                // MAC stands in for it.
                if (item.searchUid.length() >= 64) holder.duid = item.searchUid;
                else holder.duid = item.searchMac.toUpperCase();

                holder.mac = item.searchMac.toUpperCase();
                holder.ip = item.searchIp;
                holder.webPort = item.searchWebPort;
                holder.protocolVersion = item.searchProtocolVersion;
                holder.vendor = item.searchVendor;

                itemView.setTag(holder);
                searchItemLayout.addView(itemView);
            }
        }
        // True when at least one new row was shown; the layout has been cleared either way.
        return itemIndex > 0;
    }


    public boolean updateWifiItems() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Warning", "updateWiFiItems must run on main thread");
            return false;
        }

        boolean updated = false;
        int itemIndex = 0;

        // The old rows are removed before the results are checked, so an empty scan still leaves
        // the list empty when false is returned.
        wifiItemLayout.removeAllViews();

        LinearLayout linearContainer = null;
        // Reads results from the last scan, which startWifiScan may have requested; no new scan is
        // started here.
        List<ScanResult> list = WifiUtils.getScanResultsFiltered(getContext(), null);
        if (list == null || list.size() <= 0) return false;

        for (int s = 0; s < list.size(); s++) {
            ScanResult result = list.get(s);

            linearContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.m_add_device_page_lst_item, null);
            linearContainer.setOnClickListener(view -> AddDevicePage.this.onWifiItemClicked(view));

            DeviceItemHolder holder = new DeviceItemHolder();
            holder.icon = (ImageView) linearContainer.findViewById(R.id.m_add_dev_search_icon_devcice);
            holder.nameText = (TextView) linearContainer.findViewById(R.id.m_add_dev_search_txt_name);
            holder.addedIcon = (ImageView) linearContainer.findViewById(R.id.m_add_dev_search_icon_added);

            // 2: plug, 1: camera
            int type = WifiUtils.getDeviceType(result.SSID);
            if (type == 2) {
                holder.icon.setImageResource(R.drawable.m_sicon_plug);
            } else if (type == 1) {
                holder.icon.setImageResource(R.drawable.m_sicon_camera);
            }

            holder.nameText.setText(result.SSID);
            holder.addedIcon.setVisibility(View.GONE);

            // Every scan result gets a row, so index equals the row's child position in
            // wifiItemLayout.
            holder.index = itemIndex++;
            holder.frequency = result.frequency;
            holder.mac = result.BSSID;
            holder.ip = null;

            linearContainer.setTag(holder);
            wifiItemLayout.addView(linearContainer);
            updated = true;
        }
        return updated;
    }


    /**
     * The dialog cannot be dismissed by back or by an outside touch, so its OK button is the only
     * way out. The button is wired in the show listener, after the dialog has its content view.
     */
    public void showPermissionDialog() {
        String text = "Get Wifi list need permission and GPS on";
        final WheelPickerDialog dialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.alert);
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.ic_own_dialog_alert, null);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.setOnShowListener(dialog1 -> setupPermissionDialog(view, text, dialog, dialog1));
        dialog.show();
    }


    private void showToast(String msg) {
        Context context = getContext();
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * post() runs the toast on the view's UI thread, so background callers can use it.
     */
    private void showToastOnMain(String msg) {
        post(() -> AddDevicePage.this.showToast(msg));
    }


    /**
     * Type 3 has no row behind it; getters that read holder fields only read a row for types 1 and
     * 2.
     */
    private void sendNextFromManual() {
        selectedType = 3;
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Rows already added, or rows with a missing or sub-40000 protocol version, get a toast and
     * leave the selection unchanged; only a valid row updates selectedIndex and selectedType
     * before the "next" broadcast.
     */
    private void selectSearchItem(View view) {
        DeviceItemHolder holder = (DeviceItemHolder) view.getTag();
        if (holder.added) { //Item had been added
            showAlreadyAddedToast();
            return;
        } else if (holder.protocolVersion == null) {
            showModelNotSupportToast();
            return;
        }

        long ver = 0;
        try { ver = Long.parseLong(holder.protocolVersion); } catch (Exception e) { }
        if (40000 > ver) {
            showModelNotSupportToast();
            return;
        }

        selectedIndex = holder.index;
        selectedType = 1;

        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void selectWifiItem(View view) {
        DeviceItemHolder holder = (DeviceItemHolder) view.getTag();
        selectedIndex = holder.index;
        selectedType = 2;

        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void setupPermissionDialog(View view, String text, WheelPickerDialog dialog, DialogInterface dialog1) {
        View wheelTitle = view.findViewById(R.id.ic_alert_tittle);
        wheelTitle.setVisibility(View.GONE);
        TextView txtMsg = view.findViewById(R.id.ic_alert_msg);
        txtMsg.setText(text);
        final View cancelButton = view.findViewById(R.id.ic_ok);
        cancelButton.setOnClickListener(v -> onPermissionOk(dialog, v));
    }

    private void onManualClicked(View view) {
        sendNextFromManual();
    }

    private void onPermissionClicked(View view) {
        showPermissionDialog();
    }

    /**
     * The permission request is broadcast first, then the dialog is closed.
     */
    private void onPermissionOk(WheelPickerDialog dialog, View view) {
        sendLocalPermissionBroadcast();
        dialog.cancel();
    }

    private void onSearchItemClicked(View dview) {
        selectSearchItem(dview);
    }

    private void onWifiItemClicked(View itemview) {
        selectWifiItem(itemview);
    }


    /**
     * Attached as the tag of every list row, linking the row view to its device data. index is the
     * row's position in its layout; the Wi-Fi rows leave the search-only fields at their defaults.
     */
    public class DeviceItemHolder {
        public ImageView icon = null;
        public TextView nameText = null;
        public ImageView addedIcon = null;
        public int index = 0;

        public int frequency = 0; //For Wi-Fi list only
        public String mac = null; //For both Wi-Fi and Search list

        public boolean added = false;//For Search list only
        public String ip = null; //For Search list only
        public int webPort = 0;//For Search list only
        public String protocolVersion = null; //For Search list only
        public String duid = null; //For Search list only
        public String vendor = null; //For Search list only
    }

}
