/*
 * Shows one weekday's schedule for the plug. getData switches to the loading spinner and asks the
 * UI controller for schedule info. loadSchedules then reads that day's schedule string and enabled
 * flag from DeviceState and turns them into a list, an error, or a disabled notice. The layout
 * holds a spinner, a message TextView and a ListView, and showLoading, showError and showSchedules
 * each set all three so only one of them is visible.
 */
package com.garmetra.edilife.smartplug.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cgi.ScheduleUtils;
import app.cgi.ViewHelper;
import app.mainframe.MainFragment;
import app.state.DeviceState;
import app.state.ValueFlag;
import app.timezone.ScheduleItemAdapter;

import com.garmetra.edilife.R;

import java.util.ArrayList;

public class ScheduleListPage extends BasePage implements BasePage.PageCallbacks {
    /**
     * In loadSchedules, 1 to 5 select Monday to Friday and 7 selects Sunday; any other value, 6
     * included, falls to Saturday. setTitle also passes this value to ViewHelper.setWeekdayText.
     */
    private int scheduleType;
    private MainFragment host;
    /**
     * The activity, used for inflation and for the list adapter.
     */
    private Context context;

    public ScheduleListPage(MainFragment host, int scheduleType) {
        super(host.getActivity().getApplicationContext());
        this.host = host;
        this.context = host.getActivity();
        this.scheduleType = scheduleType;
        init();
    }

    private void init() {
        inflateLayout();
    }

    @Override
    public void setTitle() {
        ViewHelper.setWeekdayText(host.titleText, scheduleType);
    }

    @Override
    public void setBtnStyle(int flag) {
        // Hides the right and edit buttons, since this page only displays.
        ViewHelper.updateButtonState(host.rightButton, host.rightButton.getImageResource(),View.GONE,flag);
        ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(),View.GONE,flag);
    }

    @Override
    public void getData() {
        // The spinner goes up before the request, so an old list or error is not left on screen
        // while waiting.
        showLoading();
        host.getUiController().requestScheduleInfo(DeviceState.getInstance().deviceModel);
    }

    @Override
    public void refreshView() {

    }

    @Override
    public void onEditButtonClick() {
    }

    @Override
    public void onLeftButtonClick() {
        ViewHelper.sendBroadcastAction(context, "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    @Override
    public void onRightButtonClick() {

    }

    public void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.sp_schedule_list_page, this, true);
    }

    public void showError() {
        findViewById(R.id.schedule_waiiting).setVisibility(View.GONE);
        findViewById(R.id.schedule_error_msg).setVisibility(View.VISIBLE);
        findViewById(R.id.schedule_list).setVisibility(View.GONE);
    }

    public void showLoading() {
        findViewById(R.id.schedule_error_msg).setVisibility(View.GONE);
        findViewById(R.id.schedule_list).setVisibility(View.GONE);
        findViewById(R.id.schedule_waiiting).setVisibility(View.VISIBLE);
    }

    public void loadSchedules() {

        String sdays; boolean enabled;

        switch(scheduleType){
            case 1 :
                sdays = DeviceState.getInstance().mondayMinutes;
                enabled = DeviceState.getInstance().mondayEnabled;
                break;
            case 2 :
                sdays = DeviceState.getInstance().tuesdayMinutes;
                enabled = DeviceState.getInstance().tuesdayEnabled;
                break;
            case 3 :
                sdays = DeviceState.getInstance().wednesdayMinutes;
                enabled = DeviceState.getInstance().wednesdayEnabled;
                break;
            case 4 :
                sdays = DeviceState.getInstance().thursdayMinutes;
                enabled = DeviceState.getInstance().thursdayEnabled;
                break;
            case 5 :
                sdays = DeviceState.getInstance().fridayMinutes;
                enabled = DeviceState.getInstance().fridayEnabled;
                break;
            case 7 :
                sdays = DeviceState.getInstance().sundayMinutes;
                enabled = DeviceState.getInstance().sundayEnabled;
                break;
            default :
                sdays = DeviceState.getInstance().saturdayMinutes;
                enabled = DeviceState.getInstance().saturdayEnabled;
                break;
        }

        // Null is checked before length to avoid a NullPointerException when a day is missing;
        // both cases show the error view.
        if(sdays == null) {
            showError();
            return;
        }

        // Text shorter than 1440 characters is not decoded and shows the error view instead.
        if(sdays.length() < 1440) {
            showError();
            return;
        }

        // A disabled day skips decoding, and the disabled branch of showSchedules never builds an
        // adapter from the null list.
        if(!enabled) {
            showSchedules(null, false);
            return;
        }

        ArrayList<ValueFlag> vfList = ScheduleUtils.decodeRanges(sdays);

        // Only reached when enabled is true, so the list branch of showSchedules always runs here.
        showSchedules(vfList, enabled);
    }

    private void showSchedules(ArrayList<ValueFlag> schedules, boolean enabled) {

        findViewById(R.id.schedule_waiiting).setVisibility(View.GONE);

        if(!enabled) {

            TextView tv = findViewById(R.id.schedule_error_msg);
            tv.setVisibility(View.VISIBLE);
            // The error TextView is reused for the disabled notice, so its text is replaced here.
            tv.setText(R.string.sp_schedule_disable);

            ListView lv = findViewById(R.id.schedule_list);
            lv.setVisibility(View.GONE);

        } else {

            findViewById(R.id.schedule_error_msg).setVisibility(View.GONE);

            ListView lv = findViewById(R.id.schedule_list);
            lv.setVisibility(View.VISIBLE);

            ScheduleItemAdapter sia = new ScheduleItemAdapter(context,0,schedules,1);
            lv.setAdapter(sia);
        }
    }
}
