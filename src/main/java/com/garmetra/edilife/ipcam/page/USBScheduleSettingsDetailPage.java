/*
 * Two time buttons open a wheel dialog whose Done writes the start or end fields, and showTimes
 * refreshes both labels. onSave turns those fields into quarter-hour slot indices, sets the day's
 * slots to '1' in the cached 672-character week, encodes the whole week into scheduleData and
 * sends it. The command 37 reply copies the sent values into AppState.deviceState and goes back.
 * The fields carry state from the dialog to the save, and scheduleData carries it from the send to
 * the reply.
 */
package com.garmetra.edilife.ipcam.page;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.widget.MyWheelView;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;
import com.garmetra.sdk.LifeManager;

import java.util.Calendar;
import java.util.Locale;

import app.model.AppLog;
import app.model.AppState;
import app.model2.UsbScheduleConfig;

/**
 * Adds a time range to one day of the USB power schedule (day 0 Sunday to 6 Saturday, as
 * USBScheduleSettingPage numbers them). Start and end are picked in quarter hours; the day's slots
 * from start through end are switched on in the week held in AppState.usbScheduleSlots, and the whole
 * week goes to the camera as command 37.
 */
public class USBScheduleSettingsDetailPage extends MyFrameLayout implements View.OnClickListener {

    private MainFrame mainFrame;
    private LifeManager lifeManager;
    /**
     * 0 to 6; the day's 96 slots start at day * 96 in the week string.
     */
    private int day;
    /**
     * Minutes only ever hold 0, 15, 30 or 45, because the picker sets them as index * 15 and
     * startMinute starts at 0.
     */
    private int startHour, startMinute, endHour, endMinute;
    private Button startButton, endButton;
    private View pickerView;
    /**
     * One instance reused for every save; the reply handler reads the values that were sent from
     * it.
     */
    private UsbScheduleConfig scheduleData = new UsbScheduleConfig();

    public USBScheduleSettingsDetailPage(MainFrame mainFrame, LifeManager lifeManager, int day) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        this.lifeManager = lifeManager;
        this.day = day;
        // A new range starts as the current hour.
        startHour = endHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At 14:20 this gives 14:00 to 14:45, slots 56 to 59: the whole current hour.
        endMinute = 45;
        LayoutInflater.from(getContext()).inflate(R.layout.ic_schedule_setting_detail, this, true);
        startButton = findViewById(R.id.sp_schedule_setting_detail_start_time);
        endButton = findViewById(R.id.sp_schedule_setting_detail_end_time);
        startButton.setOnClickListener(this);
        endButton.setOnClickListener(this);
        showTimes();
    }

    private void showTimes() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device language.
        startButton.setText(getResources().getString(R.string.sp_start_time) + String.format(Locale.ENGLISH, " %02d:%02d", startHour, startMinute));
        endButton.setText(getResources().getString(R.string.sp_end_time) + String.format(Locale.ENGLISH, " %02d:%02d", endHour, endMinute));
    }

    /**
     * Opens the hour and quarter-hour wheels for the start or the end; Done takes the picked time.
     */
    @Override
    public void onClick(View v) {
        // Any view other than the start button is treated as the end button.
        final boolean start = v.getId() == R.id.sp_schedule_setting_detail_start_time;
        WheelPickerDialog dialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.weel);
        pickerView = LayoutInflater.from(getContext()).inflate(R.layout.ic_own_dialog_time_picker, null);
        MyWheelView hourPick = pickerView.findViewById(R.id.ic_hour_pick);
        MyWheelView minutePick = pickerView.findViewById(R.id.ic_min_pick);
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) hours[i] = String.format(Locale.ENGLISH, "%02d", i);
        hourPick.setUnit("");
        hourPick.setAdapterList(hours);
        hourPick.setCurrentItem(start ? startHour : endHour);
        minutePick.setUnit("");
        minutePick.setAdapterList(new String[]{"00", "15", "30", "45"});
        // Minutes map to wheel indices: 45 / 15 = 3, the "45" entry.
        minutePick.setCurrentItem((start ? startMinute : endMinute) / 15);
        dialog.setContentView(pickerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // The Done and Cancel listeners are attached once the dialog is shown.
        dialog.setOnShowListener(d -> {
            pickerView.findViewById(R.id.ic_done).setOnClickListener(b -> {
                if (start) {
                    startHour = hourPick.getCurrentItem();
                    // The wheel index times 15 gives the minute back, e.g. index 2 gives 30.
                    startMinute = minutePick.getCurrentItem() * 15;
                } else {
                    endHour = hourPick.getCurrentItem();
                    endMinute = minutePick.getCurrentItem() * 15;
                }
                showTimes();
                d.cancel();
            });
            pickerView.findViewById(R.id.ic_cancel).setOnClickListener(b -> d.cancel());
        });
        dialog.show();
    }

    /**
     * Slots count as UsbScheduleListAdapter counts them, hour * 4 + minute / 15, and the end slot
     * is included. An end before the start, or no week loaded, shows an error and sends nothing.
     */
    @Override
    public void onSave() {
        String week = AppState.usbScheduleSlots;
        // E.g. 08:30 gives 34 and 09:15 gives 37; slots 34 to 37 cover 08:30 to 09:30.
        int from = startHour * 4 + startMinute / 15;
        int to = endHour * 4 + endMinute / 15;
        // 672 is 7 days of 96 slots; an equal start and end is allowed and sets one slot.
        if (week == null || week.length() != 672 || to < from) {
            showError(getResources().getString(R.string.failed_setup_schedule));
            return;
        }
        StringBuilder edited = new StringBuilder(week);
        for (int i = from; i <= to; i++) {
            // Slots are only set, never cleared, so earlier ranges on the day stay; e.g. day 2,
            // slot 34 is index 226.
            edited.setCharAt(day * 96 + i, '1');
        }
        // As in UsbScheduleListAdapter, the cached week takes the edit before the request is sent,
        // and sending a day's rules also sets scheduling on.
        AppState.usbScheduleSlots = edited.toString();
        scheduleData.feature.scheduleEnable = 1;
        scheduleData.feature.scheduleData = AppLog.encodeSchedule(AppState.usbScheduleSlots);
        showWaitingByType(1);
        sendCustomCommand("set", scheduleData, 37);
    }

    @Override
    public void onDataReceived(int type, int cmd, byte[] data, int length) {
        if (cmd == 37) {
            hidePageWaiting();
            // The device state takes the new schedule only after the camera answers 37.
            AppState.deviceState.feature.usbPowerScheduleEnable = scheduleData.feature.scheduleEnable;
            AppState.deviceState.feature.usbPowerScheduleData = scheduleData.feature.scheduleData;
            setAction(getContext(), "action.back");
        }
    }

    @Override
    public void onPageLeave() {
        // The back button is disabled while leaving, and the page index is set to 10.
        mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppLog.pageIndex = 10;
    }

    @Override
    public void loadData() {
        sendCustomCgi();
    }

    @Override
    public void setBtnStyle(int mode) {
        // The right button shows the done image; a tap on it runs onSave.
        styleButton(mainFrame.rightButton, R.drawable.m_done, 0, true);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.sp_add_schedule);
    }

    @Override
    public void updatePage() {
        // The page index is looked up from this class's simple name.
        AppLog.pageIndex = getPageIndex(getClass().getSimpleName());
    }
}
