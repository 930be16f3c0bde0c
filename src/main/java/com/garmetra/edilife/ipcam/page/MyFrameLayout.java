/*
 * Base for the settings pages shown inside the main frame: subclasses supply hooks for title,
 * buttons, loading, saving, updating, leaving and receiving data, and all pages share one static
 * AppState. Device commands go through sendCustomCommand, which stores name, payload and id in
 * static fields, builds a CGI request JSON (duid, id, path) and a command JSON (duid, MAC, name,
 * data), and hands both to appState.lifeManager.customCGI; sendCustomCgi resends the stored
 * command. Waiting messages, back and next-page navigation reach the hosting activity as local
 * broadcasts. Helpers cover switch images, visibility, keyboard hiding, length limits,
 * notifications and the page-name-to-index map.
 */
package com.garmetra.edilife.ipcam.page;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.HomeActivity;

import app.model.AppLog;
import app.model.AppState;
import ui.MessageDialog;
import app.device.model.CgiRequest;
import app.device.model.JsonUtils;

public abstract class MyFrameLayout extends FrameLayout {
    private Context context;
    private String logTag = "MyFrameLayout";
    private Boolean debug = false;

    /**
     * Static, so every page instance reads and writes the same device state and config.
     */
    public static AppState appState = new AppState();

    public abstract void setBtnStyle(int targetPageIndex);
    public abstract void setTitle();
    public abstract void onSave();
    public abstract void loadData();
    public abstract void updatePage();
    public abstract void onPageLeave();
    /**
     * The id is the one passed to sendCustomCommand, which lets a page tell the replies to its own
     * requests apart.
     */
    public abstract void onDataReceived(int deviceId, int cgiApiId, byte[] data, int size);


    /**
     * These three hold the last command sent by any page, so sendCustomCgi repeats it.
     */
    private static String customName;//command key
    private static Object customData;//the data to send
    private static int customId;//the api id

    public MyFrameLayout(Context c) {
        super(c);
        context = c;
    }

    //to style button
    public void styleButton(ImageButton button, int imageRes, int visibility,
                               boolean clickable) {
        button.setImageResource(imageRes);
        button.setVisibility(visibility);
        // Toggles enabled rather than clickable, so a disabled button also changes how it is
        // drawn.
        button.setEnabled(clickable);
    }

    public boolean isValueOne(int value) {
        return value == 1;
    }

    public int boolToInt(boolean b) {
        return b ? 1 : 0;
    }

    public boolean hasPermission(String pm) {
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), pm);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * The image changes on the UI thread through post; the view must be an ImageButton or
     * setSwitchImage's cast throws.
     */
    public void setSwitchState(final boolean isOpen, final View view) {
        if (view != null) {
            post(() -> setSwitchImage(isOpen, view));
        } else {
            Log.e(logTag, "checkSwitch, view is null");
        }
    }

    public void setViewVisible(final boolean shouldBeVisible, View v) {
        if (v != null) {
            // GONE also removes the view from the layout, unlike INVISIBLE.
            if (shouldBeVisible) v.setVisibility(View.VISIBLE);
            else v.setVisibility(View.GONE);
        } else Log.e(logTag, "checkViewVisible, view is null");
    }

    private static void setSwitchImage(boolean isOpen, View view) {
        if (isOpen) ((ImageButton) view).setImageResource(R.drawable.m_on);
        else ((ImageButton) view).setImageResource(R.drawable.m_off);
    }

    public void cancelNotification() {
        NotificationManager nMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification with id 1.
        nMgr.cancel(1);
    }

    /**
     * Matches names case-insensitively, so "musicpage" gives 15; any unknown name gives -1.
     */
    public int getPageIndex(String nexPageClassName) {
        if (nexPageClassName.equalsIgnoreCase("IpcamSetting")) return 0;
        else if (nexPageClassName.equalsIgnoreCase("EventPage")) return 1;
        else if (nexPageClassName.equalsIgnoreCase("SoundDetectionPage")) return 2;
        else if (nexPageClassName.equalsIgnoreCase("PushNotifyPage")) return 3;
        else if (nexPageClassName.equalsIgnoreCase("PushSoundPage")) return 4;
        else if (nexPageClassName.equalsIgnoreCase("AdvancePage")) return 5;
        else if (nexPageClassName.equalsIgnoreCase("DateTimePage")) return 6;
        else if (nexPageClassName.equalsIgnoreCase("GeoFencePage")) return 7;
        else if (nexPageClassName.equalsIgnoreCase("EmailPage")) return 8;
        else if (nexPageClassName.equalsIgnoreCase("USBSchdulePage")) return 9;
        else if (nexPageClassName.equalsIgnoreCase("USBSchduleSettingPage")) return 10;
        else if (nexPageClassName.equalsIgnoreCase("USBSchduleSettingDetailPage")) return 11;
        else if (nexPageClassName.equalsIgnoreCase("EnvirSensorPage")) return 12;
        else if (nexPageClassName.equalsIgnoreCase("EnvirSensorHistoryPage")) return 13;
        else if (nexPageClassName.equalsIgnoreCase("CloudStoragePage")) return 14;
        else if (nexPageClassName.equalsIgnoreCase("MusicPage")) return 15;
        else if (nexPageClassName.equalsIgnoreCase("PIRPage")) return 16;
        else if (nexPageClassName.equalsIgnoreCase("SmartBridgePage")) return 17;
        else if (nexPageClassName.equalsIgnoreCase("SmartBridgePIR")) return 18;
        else if (nexPageClassName.equalsIgnoreCase("SmartBridgeTemp")) return 19;
        else if (nexPageClassName.equalsIgnoreCase("SmartBridgeDoor")) return 20;
        else return -1;
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void hidePageWaiting() {
        if (debug) Log.e(logTag, "hidePageWaiting");
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        Intent intent = new Intent("action.hide.waiting");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void detachFromParent(FrameLayout page) {
        if (page.getParent() != null) {
            if (debug)
                Log.e(logTag, "page have parent : " + page.getParent().getClass().getSimpleName() + ",ID=" + page.getId() + ", need remove");
            ViewGroup p2 = (ViewGroup) page.getParent();
            p2.removeView(page);
        } else if (debug) Log.e(logTag, "page.getParent() = null");
        // Logs only when the view is still attached after the removal above.
        if (page.getParent() != null && debug)
            Log.e(logTag, "after remove, parent : " + page.getParent().getClass().getSimpleName() + ", need remove");
    }

    //for data loading
    public void sendCustomCgi() {
        // Unlike sendCustomCommand it leaves AppLog.customCgiPending alone; before any
        // sendCustomCommand the name and data are null and the id is 0.
        String strJSONCGI = JsonUtils.toJson(new CgiRequest(appState.duid, customId,
                "/edilife.cgi"));

        String strJSONData = JsonUtils.buildCommandJson("GARMETRA", appState.duid, appState.deviceMac, customName, customData);

        if (debug) Log.e(logTag, "customID = " + customId + ",tryCustomCGI strJSON = \n" + strJSONCGI);
        appState.lifeManager.customCGI(strJSONCGI, strJSONData);
    }

    public void setAction(Context context, String action){
        Intent intent = new Intent(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void setNextPageAction(Context context, int targetPageIndex) {
        Log.e("MyFrameLayout", "setNextPageAction have no order");
        Intent intent = new Intent();
        intent.putExtra("target", targetPageIndex);
        intent.setAction("action.next");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same as the other overload plus a "select" extra; it does not clear the URI grant flags.
     */
    public static void setNextPageAction(Context context, int targetPageIndex, int selected) {
        Log.e("MyFrameLayout", "setNextPageAction have order");
        Intent intent = new Intent();
        intent.putExtra("target", targetPageIndex);
        intent.putExtra("select", selected);
        intent.setAction("action.next");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setMaxLenth(EditText editText, int maxSize) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxSize);
        // Replaces every existing filter on the field with this single length filter.
        editText.setFilters(filterArray);
    }

    public void showError(final String msg) {
        // AppLog.messageShowing lets only one error dialog be queued: it is set here, and while it
        // is true later messages are skipped; this class only sets it.
        if (msg != null && msg.length() >= 1 && !AppLog.messageShowing) {
            AppLog.messageShowing = true;
            post(() -> showErrorDialog(msg));
        }
    }

    //show waiting message by type
    public void showWaitingByType(int type) {
        if (debug) Log.e(logTag, "showWaiting, type = " + type);
        // An unknown type sends an empty message.
        String inputStr = "";
        switch (type) {
            case 1:
                inputStr = getContext().getResources().getString(R.string.m_waitting);
                break;
            case 2:
                inputStr = getContext().getResources().getString(R.string.loading_config);
                break;
            default:
                break;
        }
        showWaiting(null, inputStr);
    }

    public void showWaiting(String title, String message) {
        Intent intent = new Intent("action.show.waiting");
        // Only the message travels, under key "str"; the title is not put into the broadcast.
        intent.putExtra("str", message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private static void showErrorDialog(String msg) {
        // Skips the dialog when the activity is gone or finishing, so it is never attached to a
        // closing window.
        if ((HomeActivity.getInstance() == null) || HomeActivity.getInstance().isFinishing()) return;
        MessageDialog dialog = new MessageDialog(HomeActivity.getInstance(), msg);
        dialog.show();
    }

    public void sendCustomCommand(String name , Object data, int cId) {
        // Flags the request as pending before it is sent.
        AppLog.customCgiPending = true;
        customName = name;
        customData = data;
        customId = cId;

        String strJSONCGI = JsonUtils.toJson(new CgiRequest(appState.duid, customId,
                "/edilife.cgi"));

        String strJSONData = JsonUtils.buildCommandJson("GARMETRA", appState.duid, appState.deviceMac, customName, customData);

        if (debug)
            Log.e(logTag, "tryCustomCGI,customID = " + cId + ",tryCustomCGI strJSON = \n" + strJSONCGI);
        if (debug) Log.e(logTag, "tryCustomCGI,strJSONData = " + strJSONData);
        // Sends the request and payload together; the reply reaches the page's onDataReceived
        // under the same id.
        appState.lifeManager.customCGI(strJSONCGI, strJSONData);
    }

}
