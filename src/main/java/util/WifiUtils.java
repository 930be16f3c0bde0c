/*
 * Wi-Fi and connectivity helpers for finding device setup networks. isSetupDevice, used by
 * getConnectedSsid and getScanResultsFiltered, accepts an SSID that starts with EdiPlug or
 * EdiView, with or without a leading double quote, and contains "setup" in any case after its
 * sixth character. The other methods report the device type from an SSID, the active network type,
 * whether a network is connected and whether Wi-Fi is associated.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WifiUtils {

    synchronized public static String getConnectedSsid(Context context, WifiManager wifiManager) {

        String ssid = null;

        // Without a manager passed in, the application context's Wi-Fi service is used.
        if (null == wifiManager)
            wifiManager = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));

        if (null == wifiManager || !wifiManager.isWifiEnabled())
            return null;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm)
            return null;

        Network[] allNetworks = cm.getAllNetworks();
        // The loop only checks that some network uses Wi-Fi transport; the SSID always comes from
        // the single current Wi-Fi connection, so being connected to a non-setup network returns
        // null.
        for (Network network : allNetworks) {
            final NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (isWifiAssociated(wifiManager)) {

                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        if (null != wifiInfo) {
                            // getSSID wraps a UTF-8 name in double quotes, e.g.
                            // "\"EdiPlug.Setup\"", and the quoted form is returned as is.
                            ssid = wifiInfo.getSSID();
                            if (isSetupDevice(ssid)) {
                                return ssid;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    // return 0: Generic
    // return 1: SSID starts with EdiView
    // return 2: SSID starts with EdiPlug
    synchronized public static int getDeviceType(String ssid) {

        // Case-sensitive prefix test with or without a leading quote: "\"EdiView Setup\"" gives 1,
        // "MyHome" gives 0; a null ssid throws NullPointerException.
        if (ssid.indexOf("EdiPlug") == 0 || ssid.indexOf("\"EdiPlug") == 0) {
            return 2;
        }

        if (ssid.indexOf("EdiView") == 0 || ssid.indexOf("\"EdiView") == 0) {
            return 1;
        }

        return 0;
    }

    synchronized public static List<ScanResult> getScanResultsFiltered(Context context, WifiManager wifiManager) {

        if (null == wifiManager)
            wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

        if (null == wifiManager || !wifiManager.isWifiEnabled())
            return null;

        List<ScanResult> SearchList = new ArrayList<>();
        // Results of the last scan the system holds; no new scan is started here.
        List<ScanResult> tempList = wifiManager.getScanResults();

        for (int i = 0; i < tempList.size(); i++) {
            ScanResult scan = tempList.get(i);
            String ssid = scan.SSID;
            if (ssid != null && isSetupDevice(ssid)) {
                SearchList.add(scan);
            }
        }

        // Clears the list returned by getScanResults once the matches are copied out.
        tempList.clear();

        return SearchList;
    }

    synchronized public static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager;
        NetworkInfo activeNetInfo;

        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // -1 when there is no active network, otherwise a ConnectivityManager TYPE_ constant such
        // as TYPE_WIFI.
        activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if(activeNetInfo == null){
            return -1;
        }

        return activeNetInfo.getType();
    }

    private static boolean isSetupDevice(String ssid) {

        String ssidLower = ssid.toLowerCase();

        // The index must be greater than 5, so "setup" has to start at the seventh character or
        // later: "EdiPlug.Setup" has it at 8 and passes, while "EdiPlug" alone gives -1 and fails.
        if (ssidLower.indexOf("setup") > 5) {
            if (ssid.indexOf("EdiPlug") == 0 || ssid.indexOf("\"EdiPlug") == 0 ||
                    ssid.indexOf("EdiView") == 0 || ssid.indexOf("\"EdiView") == 0) {
                return true;
            }
        }

        return false;
    }

    synchronized public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * If Wifi is associated
     */
    public static boolean isWifiAssociated(WifiManager wifiManager) {

        boolean result = false;

        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }

        WifiInfo aWifiInfo = wifiManager.getConnectionInfo();

        // Associated means a real network id and a supplicant state of ASSOCIATED or COMPLETED;
        // any other state, such as scanning or authenticating, gives false.
        if (aWifiInfo == null
                || aWifiInfo.getNetworkId() == -1
                || (aWifiInfo.getSupplicantState() != SupplicantState.ASSOCIATED && aWifiInfo.getSupplicantState() != SupplicantState.COMPLETED)) {

            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public static void showWifiDisabledToast(Context context) {
        // Fixed English text, not taken from a string resource.
        Toast.makeText(context, "Please enable your Wi-Fi.", Toast.LENGTH_LONG).show();
    }
}
