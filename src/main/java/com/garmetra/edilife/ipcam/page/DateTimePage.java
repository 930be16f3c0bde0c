/*
 * Shows the camera's time zone, clock and daylight-saving flag, and sends daylight or clock-sync
 * changes to it. The constructor reads cached device values from AppState into fields, then
 * inflates the layout and paints them. A daylight toggle (command 15) or a sync (command 16) is
 * followed by a get (command 34). That reply replaces AppState.timeSettings, and
 * commitTimeSettings copies it into AppState.deviceState before the page reloads from there. The
 * order is always set, then get, then commit, then reload.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.model2.DateTimeSettings;
import app.model2.TimeSettings;
import app.model.AppLog;
import app.model.AppState;
import app.device.model.JsonUtils;

public class DateTimePage extends MyFrameLayout implements View.OnClickListener {

    private String TAG = "DateTimePage";
    private Boolean mDebugMode = false;

    private MainFrame mainFrame;
    private LifeManager lifeSDK;
    private Context context;

    /**
     * Created on the first daylight click and reused afterwards, so every later click sends the
     * same object with only daylightEnable changed.
     */
    private DateTimeSettings dstRequest; //DST request

    private ImageButton daylightSavingBtn; //daylight Saving button
    private TextView deviceTime; //show device time
    private Button syncTime; //sync local time function button

    /**
     * Parses the device's compact system-time string; displayFormat is the form shown on screen.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * timeZone and tzStr are overwritten as a side effect of every genTzStr call.
     */
    private String timeZone = "";
    private int tzMinute;
    private int tzHour = 0;
    private int tzMinuteOfHour = 0;
    private String tzStr = "";

    private String timeZoneName; //time zone name
    private String deviceTimeVal; //current device time

    private boolean dlsOn; //daylight saving status

    public DateTimePage(MainFrame mainFrame, LifeManager lifeSDK) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        this.lifeSDK = lifeSDK;
        context = mainFrame.getContext();

        // Must run before initView, because bindViews calls refreshViews, which reads the fields
        // filled here.
        loadTimeSettings();
        initView();
    }

    /**
     * Builds the GMT offset label from an hour and minute split of tzMinute, storing it in tzStr
     * and timeZone as well as returning it. A zero minute becomes "0" plus "0"; for example, hour
     * 8 and minute 0 give "+08:00".
     */
    private String genTzStr(int hour, int minute) {
        if (hour > 0) {
            if (hour > 9) {
                tzStr = "+" + hour + ":";
            } else {
                tzStr = "+0" + hour + ":";
            }

            if (minute > 0) {
                timeZone = tzStr + minute;
            } else {
                timeZone = tzStr + minute + "0";
            }
        } else {
            // Negative offsets arrive with both parts negative, because Java's % keeps the
            // dividend's sign: -330 splits into -5 and -30, which yields "-05:30".
            int hourVal = Math.abs(hour);
            int miniVal = Math.abs(minute);

            if (hourVal > 9) {
                tzStr = "-" + hourVal + ":";
            } else {
                tzStr = "-0" + hourVal + ":";
            }

            if (miniVal > 0) {
                timeZone = tzStr + miniVal;
            } else {
                timeZone = tzStr + miniVal + "0";
            }
        }
        return timeZone;
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.ic_datetime_page, this, true);
        bindViews();
    }

    private void reloadData() {
        commitTimeSettings(); //save setting from CGI
    }

    /**
     * Returns an empty string when the input is null or cannot be parsed, so the display line is
     * blank rather than failing.
     */
    private String convertTimestamp(String timestampStr) {
        // Convert timestamp to other time format
        String ntpTimeVal = "";
        if(timestampStr != null && timestampStr != "") {
            try {
                // The parsed Date is reformatted with minute precision, so the seconds from the
                // device are dropped.
                Date date = sdf.parse(timestampStr);
                Long timestamp = date.getTime();
                ntpTimeVal = displayFormat.format(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return ntpTimeVal;
    }

    /**
     * Can be called again by reloadSettings; it looks the views up again, re-attaches this page as
     * the click listener and repaints.
     */
    public void bindViews(){
        daylightSavingBtn = (ImageButton) findViewById(R.id.ic_daylight);
        deviceTime = (TextView) findViewById(R.id.ic_system_time);
        syncTime = (Button) findViewById(R.id.ic_sync_time);

        daylightSavingBtn.setOnClickListener(this);
        syncTime.setOnClickListener(this);

        refreshViews();
    }

    /**
     * Without appState it leaves every field unchanged.
     */
    public void loadTimeSettings() {
        if (appState == null) return;
        // Discards any previous request object, so the next sync starts from a fresh TimeSettings.
        // commitTimeSettings must copy the reply out before this runs.
        AppState.timeSettings = new TimeSettings();

        timeZoneName = AppState.deviceState.datetime.tzCity;
        deviceTimeVal = convertTimestamp(AppState.deviceState.status.systemTime);

        dlsOn = isValueOne(AppState.deviceState.datetime.daylightEnable);

        // tzMinute is the offset in minutes; for example, 330 splits into hour 5 and minute 30,
        // giving "+05:30".
        this.tzMinute = AppState.deviceState.datetime.tzMinute;
        tzHour = tzMinute / 60;
        tzMinuteOfHour = tzMinute % 60;
        timeZone = genTzStr(tzHour, tzMinuteOfHour);
    }

    /**
     *  Refresh Time settings
     */
    public void refreshViews() {
        setSwitchState(dlsOn, daylightSavingBtn);
        // Three lines: zone name, "GMT" plus the offset label, then the formatted device time.
        deviceTime.setText(timeZoneName + "\nGMT " + timeZone + "\n" + deviceTimeVal);
    }

    public void reloadSettings() {
        loadTimeSettings();
        bindViews();
    }

    /**
     * Buffer Time Value
     */
    public void commitTimeSettings() {
        // Copies the values the device reported back into the shared device cache, so the next
        // load and the other pages see them.
        AppState.deviceState.datetime.daylightEnable = AppState.timeSettings.datetime.daylightEnable;
        AppState.deviceState.datetime.mode = AppState.timeSettings.datetime.mode;
        AppState.deviceState.datetime.tzMinute = AppState.timeSettings.datetime.tzMinute;
        AppState.deviceState.datetime.tzCity = AppState.timeSettings.datetime.tzCity;
        AppState.deviceState.status.systemTime = AppState.timeSettings.status.systemTime;
        // Reloads the fields from the updated cache and repaints.
        reloadSettings();
    }

    /**
     * Reacts to replies by command id. Ids 15 and 16 trigger a get with id 34, and the reply to 34
     * is parsed and applied on the UI thread.
     */
    @Override
    public void onDataReceived(int tcpType, int tcpCmd, byte[] data, int size) {
        String dataRdpStr = new String(data, 0, size);
        switch (tcpCmd) {
            case 15:
            case 16:
                if (tcpCmd == 16) {
                    if (mDebugMode) Log.e(TAG, "SYNC TIME SUCCESS");
                } else {
                    if (mDebugMode) Log.e(TAG, "SET DAYLIGHT SAVE success");
                }
                // The waiting indicator stays up until the 34 reply, which hides it.
                sendCustomCommand("get", AppState.timeSettings, 34);
                break;
            case 34:
                if (mDebugMode) Log.e(TAG, "GET TZMINUTE SUCCESS");
                hidePageWaiting();
                TimeSettings parsedConfig = JsonUtils.parseCommand(dataRdpStr, TimeSettings.class);
                // An unparseable reply leaves the old AppState.timeSettings in place and the page
                // unchanged; the waiting indicator is already hidden.
                if (parsedConfig == null) return;
                AppState.timeSettings = parsedConfig;
                // post queues reloadData on this view's UI thread, so the view updates happen
                // there.
                post(this::reloadData);
                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ic_daylight :
                view.setEnabled(false);

                // The switch flips on screen before the device answers; the reply only triggers a
                // re-read.
                dlsOn = !dlsOn;
                setSwitchState(dlsOn, view);
                if (appState == null) {
                    showError(getResources().getString(R.string.error));
                    view.setEnabled(true);
                    break;
                }
                showWaitingByType(1);
                if(dstRequest == null) dstRequest = new DateTimeSettings();
                // The device gets 1 for on and 0 for off.
                dstRequest.datetime.daylightEnable = dlsOn ? 1 : 0;
                sendCustomCommand("set", dstRequest, 15);
                view.setEnabled(true);
                break;
            // Sync sets the daylight flag from the phone's default time zone at this moment, fills
            // AppState.timeSettings from the phone through updateDateTime, and sends it. Without
            // lifeSDK nothing is sent.
            case R.id.ic_sync_time :
                view.setEnabled(false);
                if (appState == null) {
                    view.setEnabled(true);
                    break;
                }
                //Update daylight Saving button
                setSwitchState(dlsOn = Calendar.getInstance().getTimeZone().inDaylightTime(new Date()), daylightSavingBtn);
                // sync
                if (lifeSDK != null) {
                    //update data
                    AppState.timeSettings.updateDateTime(getContext(), dlsOn);
                    // Keeps the minute offset that was just sent; the label is rebuilt only when
                    // the 34 reply is committed.
                    tzMinute = AppState.timeSettings.getTzMinute();

                    showWaitingByType(1); //show Loading Dialog
                    sendCustomCommand("set", AppState.timeSettings, 16);
                }
                view.setEnabled(true);
                break;
        }
    }

    @Override
    public void onPageLeave() {
        mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        // Index 5 marks the page to return to after leaving.
        AppLog.pageIndex = 5;
    }

    @Override
    public void loadData() {
        reloadSettings();
    }


    /**
     * The style argument is ignored; the right button always gets the refresh icon.
     */
    @Override
    public void setBtnStyle(int style) {
        styleButton(mainFrame.rightButton, R.drawable.m_top_refresh, 0, true);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.ic_setting_camera_date);
    }

    /**
     * Save here reconnects to the device with the stored credentials instead of sending settings,
     * flagging the refresh in AppLog.
     */
    @Override
    public void onSave() {
        AppLog.refreshing = true;
        showWaitingByType(1);
        mainFrame.connectDevice(lifeSDK, AppState.duid, "NORTHWIND", "www.northwind-cloud.example", AppState.deviceMac, AppState.username, AppState.password);
    }

    @Override
    public void updatePage() {
        AppLog.pageIndex = getPageIndex(getClass().getSimpleName());
    }
}
