/*
 * Shows and edits the USB power schedule for one weekday. loadScheduleForDay cuts the day's
 * 96-character slice from the shared AppState.usbScheduleSlots, parses it into TimeRange rows in
 * scheduleItems, and a UsbScheduleListAdapter shows them in a ListView. onSave either asks the
 * device for the schedule (cmd 36) or, in edit mode, has the adapter send the day's rules. Both
 * replies arrive in onDataReceived: cmd 36 reloads the list, and cmd 37 returns the page to normal
 * mode. The static listMode (0 normal, 1 edit) is shared by every instance and decides what onSave
 * and the back action do and whether the add button shows.
 */
package com.garmetra.edilife.ipcam.page;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import java.util.ArrayList;

import app.ui.adapter.UsbScheduleListAdapter;
import app.model2.UsbScheduleConfig;
import ui.MessageDialog;
import app.model.AppLog;
import app.model.AppState;
import app.model.TimeRange;
import app.device.model.JsonUtils;

public class USBScheduleSettingPage extends MyFrameLayout {

    private String tag = "USBScheduleSettingPage";
    private Boolean debugEnabled = false;
    private MainFrame mainFrame;
    /**
     * Rows for the shown day. This list is only assigned here; loadScheduleForDay clears and
     * refills it in place.
     */
    private ArrayList<TimeRange> scheduleItems = new ArrayList();
    private UsbScheduleListAdapter scheduleAdapter;
    private ListView scheduleList;
    /**
     * Weekday index: 0 is Sunday through 5 is Friday, and every switch in this page treats any
     * other value as Saturday.
     */
    private int tableIndex;
    /**
     * Holds the day slice, always 96 characters once loadScheduleForDay gets past its early
     * returns.
     */
    private String currentSchedule;
    private LifeManager lifeManager;
    /**
     * A new row is refused once 30 rows exist. Otherwise pageAction is set to 2 before the frame
     * is asked for page action 11.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (scheduleItems.size() >= 30) {
                new MessageDialog(getContext(), getResources().getString(R.string.sp_schedule_max_size_info)).show();
            } else {
                pageAction = 2;
                setNextPageAction(getContext(), 11);
            }
        }
    };

    public static int pageAction;
    private static int listMode; // 0: normal, 1: edit mode



    /**
     * schedule_index becomes tableIndex, which picks both the slice of the weekly string and the
     * headings. initPage loads rows before the layout and adapter exist.
     */
    public USBScheduleSettingPage(MainFrame mainFrame, LifeManager lifeManager, int schedule_index) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        this.lifeManager = lifeManager;
        this.tableIndex = schedule_index;
        initPage();
    }

    /**
     * Clears per-row state in the adapter. It does nothing until inflateLayout has created the
     * adapter.
     */
    private void releaseAdapter() {
        UsbScheduleListAdapter usbScheduleListAdapter = this.scheduleAdapter;
        if (usbScheduleListAdapter != null) {
            usbScheduleListAdapter.resetItemStates();
        }
    }

    private void initPage() {
        setListMode(0);
        loadScheduleForDay();
        inflateLayout();
    }

    /**
     * Called from inflateLayout only after scheduleAdapter is built, because it hands that adapter
     * to the ListView.
     */
    private void bindScheduleList() {
        scheduleList = (ListView) findViewById(R.id.schedule_list);
        switch (tableIndex) {
            case 0:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.sp_sunday_schedule);
                break;
            case 1:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.sp_monday_schedule);
                break;
            case 2:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.sp_tuesday_schedule);
                break;
            case 3:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.sp_wednesday_schedule);
                break;
            case 4:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.sp_thursday_schedule);
                break;
            case 5:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.sp_friday_schedule);
                break;
            default:
                ((TextView) findViewById(R.id.schedule_table_name)).setText(R.string.sp_saturday_schedule);
                break;
        }
        scheduleList.setAdapter(scheduleAdapter);
        scheduleList.setLongClickable(true);
        // Touches are routed through onListTouch so that a tap can dismiss a pending delete
        // confirmation.
        scheduleList.setOnTouchListener(((view, motionEvent) -> onListTouch(view, motionEvent)));
    }



    private void refreshSchedule() {
        refreshList(true);
    }

    /**
     * Runs after a successful set reply (cmd 37). It restores the top-bar icons, leaves edit mode
     * and reloads with the slide animation, which also shows the add button again.
     */
    private void showSettingMode() {
        styleButton(mainFrame.rightButton, R.drawable.m_top_edit, 0, true);
        styleButton(mainFrame.editButton, R.drawable.m_top_refresh, 0, true);
        setListMode(0);
        refreshList(true);
    }

    private boolean onListTouch(View view, MotionEvent motionEvent) {
        boolean z = true;
        // Only a touch-down in edit mode with a selected row is consumed, and it clears
        // the selection. Every other touch returns false so the list scrolls and clicks as usual.
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN || listMode != 1 || scheduleAdapter == null || scheduleAdapter.indexOfConfirming() < 0) {
            return false;
        }
        scheduleAdapter.hideConfirmDeletes();
        return z;
    }

    /**
     * Builds a string of 96 '0' characters, the fallback day when no usable slice exists.
     */
    private String createEmptySchedule() {
        String s = "";
        for (int i = 0; i < 96; i++) {
            s = s+"0";
        }
        return s;
    }

    public static int getListMode() {
        return listMode;
    }

    public static void setListMode(int mode) {
        listMode = mode;
    }

    /**
     * Reloading without animation while listMode is 1 also hides the add button. The frame is then
     * asked for page action 10.
     */
    public void enterEditMode() {
        setListMode(1);
        refreshList(false);
        setNextPageAction(getContext(), 10);
    }

    /**
     * Works only when appState is set, and the reply comes back in onDataReceived with cmd 36. The
     * shared usbScheduleConfig is created on first use, or again if a previous reply failed to parse.
     */
    public void requestSchedule() {
        // The fetched schedule is therefore always shown in normal mode.
        listMode = 0;
        if (appState != null) {
            showWaitingByType(1);
            if (AppState.usbScheduleConfig == null) {
                AppState.usbScheduleConfig = new UsbScheduleConfig();
            }
            sendCustomCommand("get", AppState.usbScheduleConfig, 36);
        }
    }

    /**
     * The adapter is created here and must exist before bindScheduleList passes it to the list.
     */
    public void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.ic_schedule_setting, this, true);
        findViewById(R.id.top_layout).setVisibility(View.GONE);
        scheduleAdapter = new UsbScheduleListAdapter(getContext(), 0, scheduleItems, tableIndex);
        bindScheduleList();
        findViewById(R.id.add_schedule).setOnClickListener(addClickListener);
    }

    public void hideAddButton() {
        findViewById(R.id.add_schedule).setVisibility(View.GONE);
    }

    /**
     * Takes the slice at offset tableIndex * 96; for example, tableIndex 2 reads characters 192 to
     * 288. If usbScheduleSlots is shorter than the slice end, an empty schedule is used.
     */
    public void loadScheduleForDay() {
        String scheduleString;
        if (appState == null) {
            return;
        }
        // Both early returns leave currentSchedule and scheduleItems as they were, for example
        // before any schedule has arrived.
        String LastResponse = AppState.usbScheduleSlots;
        if (LastResponse == null) {
            return;
        }
        // Each day occupies 96 characters of the weekly schedule string
        if (LastResponse.length() < ((tableIndex >= 0 && tableIndex <= 5) ? tableIndex : 6) * 96 + 96) {
            scheduleString = null;
        } else switch (tableIndex) {
            case 0:
                scheduleString = LastResponse.substring(0, 96);
                break;
            case 1:
                scheduleString = LastResponse.substring(96, 192);
                break;
            case 2:
                scheduleString = LastResponse.substring(192, 288);
                break;
            case 3:
                scheduleString = LastResponse.substring(288, 384);
                break;
            case 4:
                scheduleString = LastResponse.substring(384, 480);
                break;
            case 5:
                scheduleString = LastResponse.substring(480, 576);
                break;
            default:
                scheduleString = LastResponse.substring(576, 672);
                break;
        }
        String currentSchedule2 = scheduleString;
        this.currentSchedule = currentSchedule2;
        // A null slice from a too-short string falls back to the empty 96-character schedule, so
        // parseSchedule always gets a full day.
        if (currentSchedule2 == null) {
            this.currentSchedule = createEmptySchedule();
        }
        if (currentSchedule.length() != 96) {
            this.currentSchedule = createEmptySchedule();
        }
        ArrayList<TimeRange> parsedList = AppLog.parseSchedule(this.currentSchedule);
        // A null parse returns before the clear, so the previous rows stay on screen.
        if (parsedList == null) {
            return;
        }
        scheduleItems.clear();
        for (int i = 0; i < parsedList.size(); i++) {
            TimeRange timeRange = parsedList.get(i);
            scheduleItems.add(timeRange);
        }
    }

    public void showAddButton() {
        findViewById(R.id.add_schedule).setVisibility(View.VISIBLE);
    }

    /**
     * The waiting overlay stays up until onDataReceived gets cmd 37 and hides it.
     */
    public void saveSchedule() {
        showWaitingByType(1);
        scheduleAdapter.sendDayRules();
    }

    public void refreshList(boolean slide) {
        if (debugEnabled) {
            Log.e(this.tag, "updateScheduleList");
        }
        // The adapter is reset first, then rows are reloaded from AppState.usbScheduleSlots and
        // handed back, so the view never mixes old and new rows.
        releaseAdapter();
        // Rows are reloaded from the shared slots string, so a reply that has updated AppState
        // shows up here.
        loadScheduleForDay();
        this.scheduleAdapter.filterEnabled(scheduleItems);
        refreshListView(slide);
    }

    /**
     * With slide false the adapter is notified at once. With slide true the list first slides up
     * by its own height over 400 ms (a list 800 px tall ends at -800). Only when that ends does it
     * fade in from 0.3 to full alpha over 300 ms, and the data-changed call is made then, so new
     * rows appear with the fade.
     */
    public void refreshListView(boolean slide) {
        if (this.scheduleAdapter != null) {
            if (!slide) {
                this.scheduleAdapter.notifyDataSetChanged();
            } else {
                TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) (-this.scheduleList.getHeight()));
                animation.setDuration(400);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override // android.view.animation.Animation.AnimationListener
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override // android.view.animation.Animation.AnimationListener
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override // android.view.animation.Animation.AnimationListener
                    public void onAnimationEnd(Animation animation) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
                        alphaAnimation.setDuration(300);
                        scheduleList.startAnimation(alphaAnimation);
                        scheduleAdapter.notifyDataSetChanged();
                    }
                });
                this.scheduleList.startAnimation(animation);
            }
        }
        // The add button follows listMode even when the adapter is null.
        if (listMode == 1) {
            hideAddButton();
        } else {
            showAddButton();
        }
    }

    @Override
    public void onDataReceived(int type, int cmd, byte[] data, int length) {
        // The payload is decoded with the platform default charset and read as JSON for cmd 36.
        String msg = new String(data, 0, length);
        if (cmd == 36) {
            if (this.debugEnabled) {
                Log.e(this.tag, "GET USB_SCHEDULE DATA SUCCESS, USBScheduleSettingPage");
            }
            hidePageWaiting();
            // A failed parse leaves usbScheduleConfig null, so the next requestSchedule creates a new
            // one.
            AppState.usbScheduleConfig = JsonUtils.parseCommand(msg, UsbScheduleConfig.class);
            UsbScheduleConfig config = AppState.usbScheduleConfig;
            if (config == null) {
                return;
            }
            // deviceState.feature then holds the enable flag and data from this reply.
            AppState.deviceState.feature.usbPowerScheduleEnable = config.feature.scheduleEnable;
            AppState.deviceState.feature.usbPowerScheduleData = config.feature.scheduleData;
            // View work is posted to this view's message queue rather than done inside the
            // callback.
            post(() -> refreshSchedule());
        } else if (cmd == 37) {
            if (this.debugEnabled) {
                Log.e(this.tag, "SET USB_SCHEDULE DATA SUCCESS, USBScheduleSettingPage");
            }
            hidePageWaiting();
            post(() -> showSettingMode());
        }
    }

    public int getSelectedItem() {
        return tableIndex;
    }

    /**
     * In edit mode, back only leaves edit mode and stays on the page. Otherwise the left button is
     * disabled, the back action is sent and pageIndex is set to 9.
     */
    @Override
    public void onPageLeave() {
        if (getListMode() == 1) {
            if (debugEnabled) {
                Log.e(this.tag, "USBScheduleSettingPage, edit page back to setting page");
            }
            styleButton(mainFrame.rightButton, R.drawable.m_top_edit, 0, true);
            styleButton(mainFrame.editButton, R.drawable.m_top_refresh, 0, true);
            setListMode(0);
            refreshList(false);
            return;
        }
        mainFrame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppLog.pageIndex = 9;
    }

    @Override
    public void loadData() {
        sendCustomCgi();
    }

    @Override
    public void setBtnStyle(int mode) {
        styleButton(mainFrame.rightButton, R.drawable.m_top_edit, 0, true);
        styleButton(mainFrame.editButton, R.drawable.m_top_refresh, 0, true);
    }

    @Override
    public void setTitle() {
        mainFrame.rightButton.setVisibility(View.GONE);
    }

    /**
     * The same control saves in edit mode and refetches from the device in normal mode.
     */
    @Override
    public void onSave() {
        if (getListMode() == 1) {
            saveSchedule();
        } else {
            requestSchedule();
        }
    }

    @Override
    public void updatePage() {
        AppLog.pageIndex = getPageIndex(getClass().getSimpleName());
        refreshList(true);
        int selected = getSelectedItem();
        switch (selected) {
            case 0:
                mainFrame.titleText.setText(R.string.sp_sunday);
                break;
            case 1:
                mainFrame.titleText.setText(R.string.sp_monday);
                break;
            case 2:
                mainFrame.titleText.setText(R.string.sp_tuesday);
                break;
            case 3:
                mainFrame.titleText.setText(R.string.sp_wednesday);
                break;
            case 4:
                mainFrame.titleText.setText(R.string.sp_thursday);
                break;
            case 5:
                mainFrame.titleText.setText(R.string.sp_friday);
                break;
            default:
                mainFrame.titleText.setText(R.string.sp_saturday);
                break;
        }
    }

}
