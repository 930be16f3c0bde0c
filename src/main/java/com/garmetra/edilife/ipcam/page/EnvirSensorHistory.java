/*
 * Shows a swipeable history chart of one of two sensor series, temperature or humidity, by day,
 * week, month or year, and keeps it filled from device replies. Setup builds per-type paging state
 * from the stored charts and asks the device for its clock; the clock reply leads to
 * updateHistoryData, which works out a date range and page count, and requestHistoryData sends a
 * get command for that range. onDataReceived parses each reply on a worker thread,
 * storeHistoryData files the values as pages in the matching ChartStore, and stopLoading hands
 * them to onFormDataReceived for display. Two LinearLayout pages take turns inside meterLayout,
 * with activeLayoutIndex marking the shown one. Swipes step pageIndex and currentTime in the shown
 * type's FormState and fetch older data once the stored pages run out.
 */
package com.garmetra.edilife.ipcam.page;

import android.content.DialogInterface;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.widget.FormView;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;
import com.garmetra.sdk.LifeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.device.model.JsonUtils;
import app.model.AppLog;
import app.model.AppState;
import app.model.ChartStore;
import app.state.FormState;
import app.model.MemoryChartStore;
import app.model.ResettableChartStore;

import app.model2.MoistureEventsConfig;
import app.model2.NtpSettings;
import app.model2.TemperatureHistorySettings;

public class EnvirSensorHistory extends MyFrameLayout implements Handler.Callback
{
    /**
     * Device clock in milliseconds from the last clock reply, set by applySystemTime; -1 when the
     * reply held "-1" or did not parse. updateHistoryData uses it as the end of every incremental
     * range.
     */
    private long                systemTime;
    /**
     * Counts retries made by retryLoad since the last success; onFormDataReceived and
     * applySystemTime put it back to 0.
     */
    private int                retryCount;
    /**
     * retryLoad gives up once retryCount reaches this value, so a run of failures gets three
     * retries before the error shows.
     */
    public final int           retryLimit = 3;
    public final int           gridColumns = 8;
    private View               menuView;

    /**
     * Label with the period of the shown page; animateDateLabel rewrites it at the end of each
     * flip.
     */
    private TextView           dataInfoView;
    /**
     * Worker started by onDataReceived for the latest reply. Each reply overwrites it, and
     * stopLoading or parseSystemTime interrupts and clears it when parsing ends.
     */
    Thread             loadThread;

    /**
     * Holds the chart pages. leftPage and rightPage are taken out and added back here as they
     * alternate, and a drag moves the shown one by changing its AbsoluteLayout x position.
     */
    private AbsoluteLayout      meterLayout;
    private LinearLayout leftPage;
    private LinearLayout rightPage;

    /**
     * Per-type paging state: selected and displayed mode, page index, shown time, range end and
     * count, and the last request time of each mode. Methods pick humidityState when formType is 1
     * and tempState otherwise.
     */
    private FormState tempState;
    private FormState humidityState;
    /**
     * The chart most recently built by showFormPage. Its width sets the swipe threshold, and its
     * size is used to snap pages back.
     */
    private FormView formView;

    private String logTag = "EnvirSensorHistory";
    private Boolean debugEnabled     = false;

    /**
     * 0 shows the temperature series from the primary ChartStore and 1 the humidity series from
     * the secondary one. The field is static, so every instance and getFormType see the same
     * value; initLayout resets it to 0.
     */
    public static int formType;
    /**
     * Temperature axis label chosen in initDataAndTime from the device's temperature unit; it
     * stays empty when appState was null at setup.
     */
    private String             yUnit = "";
    private final String humidityUnit = "(RH%)";

    private MainFrame         mainFrame;

    private WheelPickerDialog menuDialog;
    private Handler            handler;

    /**
     * 0 while leftPage is the shown page and 1 while rightPage is; switchFormView flips it
     * whenever a new chart is built. It is static, so it is shared between instances.
     */
    private static int activeLayoutIndex;

    /**
     * True until the first reply is shown. That first delivery refreshes the existing chart in
     * place instead of sliding a new page in.
     */
    private boolean            initialLoad        = true;
    private final int          pageStep = 3;
    /**
     * Horizontal distance in pixels from the touch-down point, positive for a rightward drag.
     */
    private int                swipeOffset = 0;
    private float              touchStartX = 0;
    /**
     * Set when a page change starts and cleared when the incoming page's slide ends. While it is
     * set, touch-down is refused, so a gesture cannot start a second change.
     */
    private boolean            pageBusy        = false;
    /**
     * Set when a rightward swipe passes the oldest stored page and older data is requested.
     * onFormDataReceived then steps one page further back instead of resetting to page 0.
     */
    private boolean            awaitingMore  = false;
    /**
     * Blocks toggleFormType until a switch has finished. It is cleared at the end of the date
     * label animation or when retryLoad retries.
     */
    private boolean            switchingType = false;
    private int                dragOffset       = 0;

    private LifeManager lifeManager;

    public EnvirSensorHistory(MainFrame mainFrame, LifeManager lifeManager)
    {
        super(mainFrame.getContext());
        this.lifeManager = lifeManager;
        this.mainFrame = mainFrame;
        initLayoutAndData();
    }

    public static int getFormType(){
        return formType;
    }

    /**
     * initDataAndTime must run before initLayout, because initStates there creates tempState,
     * whose row count initLayout needs for the first chart. It also sends the clock request that
     * starts the first data load.
     */
    private void initLayoutAndData(){

        initDataAndTime();

        this.initLayout();

    }
    /**
     * Repeats the last kind of history request, or gives up after retryLimit attempts. A positive
     * range count in the shown state means the last request came from updateHistoryData, so that
     * is repeated; otherwise getHistoryDataByCGI, which sets the count to -1, is repeated. Trace:
     * calls with retryCount 0, 1 and 2 each retry and raise it. The fourth call finds 3, resets
     * it, snaps the shown page back to x 0, shows the error and drops any pending older-page
     * fetch.
     */
    public void retryLoad(){

        if ( retryCount >= retryLimit)
        {
            retryCount = 0;

            hidePageWaiting();
            AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(formView.getWidth(),
                                                    formView.getHeight(),
                                                                   0,
                                                                   0);
            if (activeLayoutIndex == 0)
            {
                meterLayout.updateViewLayout(leftPage, p);
            }
            else
            {
                meterLayout.updateViewLayout(rightPage, p);
            }

            showError(getResources().getString(R.string.sp_failed_get_data));
            awaitingMore = false;
        }
        else
        {
            retryCount++;
            FormState state = formType == 1 ? humidityState : tempState;
            if (state.getRangeCount() > 0)
            {
                this.updateHistoryData();
            }
            else
                this.getHistoryDataByCGI();

            switchingType = false;
        }
    }
    /**
     * Shows the current type's series after a reply has been stored, by one of three paths. On the
     * first load it refreshes the existing chart with the page at pageIndex. After a fetch for
     * older data it moves one page further back with a slide; otherwise it resets to page 0, the
     * newest. Each path copies the selected mode into the display mode and moves currentTime to
     * the range end set by the request, so the label matches the data.
     */
    public void onFormDataReceived(){

        ArrayList<ArrayList<Float>> result = getFormList();

        FormState fState = formType == 1 ? humidityState : tempState;

        if(this.debugEnabled) Log.e(this.logTag, "SucceedToGetFormHistory _list:" + result);

        if (this.debugEnabled) Log.e(this.logTag,
                                                "after success update type = " + fState.getSelectedMode());

        // A reply arrived, so the retry budget starts over.
        this.retryCount = 0;

        if (this.initialLoad && this.formView != null && result != null)
        {
            // The list may not reach pageIndex yet. Returning here leaves initialLoad set, so a
            // later delivery takes this path again.
            if (result.size() - 1 < fState.getPageIndex())
                return;

            this.initialLoad = false;

            fState.setDisplayMode(fState.getSelectedMode());

            fState.setCurrentTime(fState.getEndTime());

            // The chart is updated in place, so no page switch or slide happens on the first load.
            this.formView.setValues(result.get(fState.getPageIndex()));

            this.formView.refresh();

            animateDateLabel();
        }
        else if (this.awaitingMore)
        {
            this.awaitingMore = false;

            // Pages get older as the index grows, so +1 is the page just before the oldest one
            // shown. Example: at pageIndex 4 with 5 pages stored, index 5 is out of range before
            // the fetch; once the fetch appends older pages, index 5 exists.
            int index = fState.getPageIndex() + 1;

            if (index >= 0 && index < result.size())
            {
                this.pageBusy = true;

                fState.setDisplayMode(fState.getSelectedMode());

                fState.setCurrentTime(fState.getEndTime());

                fState.setPageIndex(index);

                // Chart style 1 is for the day view and 2 for the other periods; changePage makes
                // the same choice.
                int style = 2;
                if (fState.getDisplayMode() == 0)
                {
                    style = 1;
                }
                String unit;
                if(formType == 0)
                    unit = yUnit;
                else unit = humidityUnit;
                // Slide style 3 brings the new page in from the left, as for a rightward swipe.
                showFormPage(fState, result, unit, style, 3);

                animateDateLabel();
            }
            else
            {
                // The fetch added no page at that index, so paging stops here with an error.
                showError(getResources().getString(R.string.sp_failed_get_data));
            }
        }
        else
        {
            // With no pages stored there is nothing to show, and the current chart stays.
            if (result.size() < 1)
                return;

            // A fresh load shows the newest page, index 0.
            fState.setPageIndex(0);

            fState.setDisplayMode(fState.getSelectedMode());

            fState.setCurrentTime(fState.getEndTime());

            int style = 2;
            if (fState.getDisplayMode() == 0)
            {
                style = 1;
            }
            String unit;
            if(formType == 0)
                unit = yUnit;
            else unit = humidityUnit;
            showFormPage(fState, result, unit, style, 3);

            animateDateLabel();
        }
    }

    // view
    public void initLayout()
    {
        // Inflates the page, hooks up swipes and shows an empty chart. meterLayout is cleared and
        // given a bare FormView as its first child; later page switches keep that child at the
        // bottom and alternate leftPage and rightPage above it.
        formType = 0;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.ic_envir_form, this,
                                                 true);

        dataInfoView = (TextView)this.findViewById(R.id.ic_data_info);

        meterLayout = (AbsoluteLayout)findViewById(R.id.ic_meter_form_main_layout);

        // Swipes are read from the container, so they work whichever page is on top.
        meterLayout.setOnTouchListener((view, event) -> EnvirSensorHistory.this.onFormTouch(view,event));

        meterLayout.removeAllViews();

        FormView form = new FormView( getContext(),
                                                      0,
                                                             this.tempState.getYRowCount(),
                                                                                      true
        );
        AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
                                                              ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.MATCH_PARENT,
                                                              0,
                                                              0);

        // This first child stays at the bottom. Each switch re-adds the incoming page on top, and
        // the slide end removes the child just below it once there are more than two, so from the
        // second switch on the layout holds this form plus the shown page.
        meterLayout.addView(form, param);
        leftPage = new LinearLayout(getContext());

        rightPage = new LinearLayout(getContext());

        String unit;
        if(formType == 0)
            unit = yUnit;
        else unit = humidityUnit;
        // A null list makes the first chart empty, so it does not depend on any stored series;
        // slide style 4 brings it in from the right.
        showFormPage(tempState, null, unit, 1, 4);
    }

    /**
     * Turns a horizontal drag into a page change. The shown page follows the finger only while the
     * drag is shorter than a fifth of the chart width. On release, a drag at least that long
     * changes the page and a shorter one snaps back. Example: a chart width of 500 gives a
     * threshold of 100, so a release at -120 steps to a newer page and one at +60 returns to x 0.
     */
    private boolean onFormTouch(View view,
                                                 MotionEvent event)
    {

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Refusing touch-down while a slide runs keeps a new gesture from starting a
                // second page change.
                if (pageBusy)
                {
                    return false;
                }
                touchStartX = event.getX();
                // Reset so that a tap without movement counts as offset 0 and snaps back on
                // release.
                swipeOffset = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                swipeOffset = (int)(event.getX() - touchStartX);

                if (Math.abs(swipeOffset) < formView.getWidth() / 5)
                {

                    AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(formView.getWidth(),
                                                            formView.getWidth(),
                                                                    this.swipeOffset,
                                                                    0);
                    if (activeLayoutIndex == 0)
                    {
                        meterLayout.updateViewLayout(leftPage, p);
                    }
                    else
                    {
                        meterLayout.updateViewLayout(rightPage, p);
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(swipeOffset) >= formView.getWidth() / 5)
                {
                    changePage(swipeOffset);
                }
                else
                {
                    resetPagePosition();
                }
                break;
        }
        // Returns true for every other event, consuming the rest of the gesture.
        return true;
    }

    /**
     * Moves the shown page back to x 0 at the chart's size. It is used when a drag is too short
     * and when changePage finds no newer page.
     */
    public void resetPagePosition(){

        dragOffset = 0;

        AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
                formView.getWidth(),
                formView.getHeight(),
                dragOffset,
                0);

        if (activeLayoutIndex == 0)
        {
            meterLayout.updateViewLayout(leftPage, param);
        }
        else
        {
            meterLayout.updateViewLayout(rightPage, param);
        }
    }

    /**
     * Wires the period options once the dialog is showing. The week option is hidden, so this menu
     * offers only day, month and year.
     */
    private void onMenuShown(DialogInterface dialog)
    {

        View dayView = menuView.findViewById(R.id.ic_day_mode);
        dayView.setOnClickListener(dayModeClick);

        View weekView = menuView.findViewById(R.id.ic_week_layout);
        weekView.setVisibility(GONE);

        View monthView = menuView.findViewById(R.id.ic_month_mode);
        monthView.setOnClickListener(monthModeClick);

        View yearView = menuView.findViewById(R.id.ic_year_mode);
        yearView.setOnClickListener(yearModeClick);
    }

    /**
     * Builds the period menu as a new dialog on each call, anchored at the top left of the window
     * and pushed down by bottom pixels, and fills the year field from the device clock.
     */
    public void showMenuDialog(int bottom)
    {
        menuDialog = new WheelPickerDialog(
                                                     getContext(),
                                                     R.style.ic_MyDialog2,
                                                     WheelPickerDialog.PickerMode.alert);

        LayoutInflater inflater = LayoutInflater.from(
                                                             getContext());
        menuView = inflater.inflate(
                R.layout.ic_own_dialog_meter_form_menu,
                null);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                                                                            this.getWidth(),
                                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);
        this.menuDialog.setContentView(menuView, p);

        Window dialogWindow = menuDialog.getWindow();

        dialogWindow.setWindowAnimations(R.style.ic_dialogWindowAnim);

        dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Shifts the dialog below the caller's anchor; onSave passes the bottom edge of the right
        // title button.
        lp.y += bottom;

        menuDialog.onWindowAttributesChanged(lp);

        menuDialog.setCanceledOnTouchOutside(true);

        menuDialog.setCancelable(true);

        TextView yearText = (TextView) menuDialog.findViewById(R.id.year_text);
        TextView monthText = (TextView) menuDialog.findViewById(R.id.month_text);
        TextView dayText = (TextView) menuDialog.findViewById(R.id.day_text);

        Date date = null;
        Calendar c = Calendar.getInstance();

        try
        {
            date = new Date(this.systemTime);
        }
        catch (java.lang.NumberFormatException e)
        {
            date = null;
        }

        // A year below 2000 is treated as an unset clock, and the phone time is used instead. A
        // systemTime of -1 lands well before that year, so it also falls back.
        if (date != null)
        {
            c.setTime(date);
            if (c.get(Calendar.YEAR) < 2000)
            {
                c.setTime(new Date(System.currentTimeMillis()));
            }
        }
        else
        { //use current phone time

            c.setTime(new Date(System.currentTimeMillis()));
            if (this.debugEnabled) Log.e(this.logTag,
                                                    "plug set current time=" + System.currentTimeMillis());
        }

        int currYear = c.get(Calendar.YEAR);
        c.get(Calendar.MONTH);
        int currDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        yearText.setText("" + currYear);
        monthText.setText("" + currDay);

        // Click listeners are attached only once the dialog is shown, in onMenuShown.
        menuDialog.setOnShowListener(dialog -> EnvirSensorHistory.this.onMenuShown(dialog));

        menuDialog.show();
    }

    /**
     * Sets the images of the right button and the type switch; the switch starts on the
     * temperature image, matching formType 0 after initLayout.
     */
    @Override
    public void setBtnStyle(int format)
    {
        styleButton(
                                 this.mainFrame.rightButton,
                                                           R.drawable.ic_show_more,
                                                           0,
                                                           true);
        styleButton(
                                 this.mainFrame.switchButton,
                                                           R.drawable.ic_temperautre,
                                                           0,
                                                           true);
    }

    /**
     * The right title button opens the period menu just below itself.
     */
    @Override
    public void onSave()
    {
        showMenuDialog(mainFrame.rightButton.getBottom());
    }

    @Override
    public void setTitle()
    {
        mainFrame.titleText.setText(R.string.ic_str_report);

    }

    /**
     * Records this page's index, looked up by class name, as the current page in AppLog.
     */
    @Override
    public void updatePage()
    {
        AppLog.currentPage = this.getPageIndex(this.getClass().getSimpleName());
    }

    /**
     * On leaving, resets the title bar parts this page used and marks the page inactive.
     */
    @Override
    public void onPageLeave()
    {
        mainFrame.leftButton.setEnabled(false);
        mainFrame.switchButton.setVisibility(View.GONE);
        AppLog.pageActive = false;
        setAction(getContext(), "action.back");
        AppLog.currentPage = 5;
    }

    @Override
    public void loadData()
    {
        this.sendCustomCgi();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Routes a device reply by command value and parses it on a new worker thread: 18 is parsed as
     * temperature history, 19 as humidity history and 17 as the clock. The bytes are decoded with
     * the platform default charset. Each thread is stored in loadThread so it can be interrupted
     * once its work ends, and other command values are ignored.
     */
    @Override
    public void onDataReceived(int eventCode, int commandValue, byte[] result, int length)
    {
        String str2Parse = new String(result, 0,
                                                length);

        if (commandValue == 18)
        {
            if (this.debugEnabled) Log.e(this.logTag,
                                                    "GET_TEMP_HISTORY_DATA success");

            Runnable sendRunnable = () -> EnvirSensorHistory.this.parseTempHistory(str2Parse);

            (this.loadThread = new Thread(sendRunnable)).start();
        }
        else if (commandValue == 19)
        {

            if (this.debugEnabled) Log.e(this.logTag,
                                                    "GET_RH_HISTORY_DATA success");

            Runnable sendRunnable = () -> EnvirSensorHistory.this.parseRhHistory(str2Parse);

            (this.loadThread = new Thread(sendRunnable)).start();
        }
        else if (commandValue == 17)
        {

            if (this.debugEnabled) Log.e(this.logTag,
                                                    "GET_HISTORY_DATA(current time) success");
            Runnable sendRunnable = () -> EnvirSensorHistory.this.parseSystemTime(str2Parse);

            (this.loadThread = new Thread(sendRunnable)).start();
        }
    }

    /**
     * What 3 hides the waiting indicator, and 8 shows the error text carried in obj. Returning
     * false lets the Handler also run its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message arg1)
    {
        switch (arg1.what)
        {
            case 3:
                hidePageWaiting();
                break;
            case 8:
                showError((String)arg1.obj);
                break;
        }
        return false;
    }

    /**
     * stopLoading runs in finally, so the page is redrawn and the waiting indicator hidden even
     * when parsing fails. A failed parse leaves the stored series unchanged.
     */
    private void parseTempHistory(String str2Parse)
    {
        try
        {
            // An interrupt set before parsing starts skips the inner try, so neither the store nor
            // stopLoading is touched for this reply.
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
            TemperatureHistorySettings a = null;
            try
            {
                a = JsonUtils.parseCommand(str2Parse,
                                                   TemperatureHistorySettings.class);

                if (this.debugEnabled) Log.e(this.logTag,
                                                        "Temp history str = \n" + str2Parse);

                // The values go into the primary ChartStore under its current mode and range
                // count; div false leaves them unscaled.
                if (a != null)
                    storeHistoryData(a.events.history, MyFrameLayout.appState.getPrimaryChartStore(), false);

            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            finally
            {
                stopLoading();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as parseTempHistory for the humidity reply, storing into the secondary
     * ChartStore; stopLoading runs in finally whatever the parse result.
     */
    private void parseRhHistory(String str2Parse)
    {
        try
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
            MoistureEventsConfig a = null;
            try
            {
                a = JsonUtils.parseCommand(str2Parse,
                                                   MoistureEventsConfig.class);
                if (this.debugEnabled) Log.e(this.logTag,
                                                        "Temp history str = \n" + str2Parse);

                if (a != null) {

                    storeHistoryData(a.events.moistureHistory, MyFrameLayout.appState.getSecondaryChartStore(), false);

                }
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            finally
            {
                stopLoading();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored data and clears the loading state after a history reply; when called from
     * the parse methods, it runs on their worker thread. It then interrupts the thread recorded in
     * loadThread and clears the field. That is the thread of the most recent reply and may be the
     * caller itself.
     */
    public void stopLoading(){

        onFormDataReceived();

        hidePageWaiting();

        if (loadThread == null)
            return;

        loadThread.interrupt();
        loadThread = null;
    }

    private void parseSystemTime(String str2Parse){

        try
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
            try
            {
                NtpSettings a = JsonUtils.parseCommand(
                                                                                   str2Parse,
                                                                                             NtpSettings.class);
                // parseSystemTime must store the reply here first, because applySystemTime reads
                // AppState.ntpSettings.
                AppState.ntpSettings = a;
                if (this.debugEnabled) Log.e(this.logTag,
                                                        "history str = \n" + str2Parse);

            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            finally
            {
                // Runs even when the reply failed to parse, using the previous AppState.ntpSettings.
                applySystemTime();

                if (this.loadThread != null)
                    this.loadThread.interrupt();
                this.loadThread = null;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Switches the chart between temperature and humidity and reloads it. formType alternates 0,
     * 1, 0 through (formType + 1) % 2. The button image and axis unit follow it, and the existing
     * chart gets the new unit at once while updateHistoryData requests the other series. The view
     * must be an ImageButton, and calls that arrive before switchingType is cleared are dropped.
     */
    public void toggleFormType(View view)
    {
        if (this.debugEnabled) Log.e(this.logTag,
                                                String.valueOf(formType));
        if (switchingType)
        {
            return;
        }
        switchingType = true;

        formType = (formType + 1) % 2;
        String str;
        if(formType == 1)
            str = humidityUnit;
        else str = yUnit;

        if(formType == 1)
            ((ImageButton)view).setImageResource(R.drawable.ic_humidity);
        else ((ImageButton)view).setImageResource(R.drawable.ic_temperautre);

        if(!(formView == null))
        {

            formView.setYUnit(str);
            formView.refresh();
        }
        // The waiting indicator stays until a reply or a failure path hides it.
        showWaitingByType(1);

        updateHistoryData();
    }

    /**
     * Parses an encoded series and files its pages into the store's series for the store's current
     * mode; a null text or store changes nothing. The range count set by the request decides
     * between replacing the newest page and appending older pages. The month range start is the
     * calendar base for splitting month data.
     */
    public void storeHistoryData(String str, ChartStore cData, boolean div)
    {
        if (str == null)
        {
            return;
        }
        if (cData == null)
        {
            return;
        }

        int type = cData.getMode();

        ArrayList<Float> result = this.parseValues(str, type, div);

        int amount = cData.getRangeCount();

        long base = cData.getMonthRange()[0];

        ArrayList<ArrayList<Float>> arrList = this.splitIntoGroups(result, type, base);

        if (type == 0)
        {
            // A positive range count no larger than the number of stored pages marks an
            // incremental update. It drops the newest stored page and puts the new pages in front.
            // Inserting each page at index 0 reverses them, so the last parsed page ends up first.
            if (amount > 0 && amount <= cData.getDaySeries().size())
            {
                // updateHistoryData starts an incremental range at the beginning of the period
                // holding the previous request time, so the first new page covers the same period
                // as the page removed here.
                cData.removeFromDaySeries(0);

                // Example: stored day pages [N, A, B] and new pages [P1, P2] give [P2, P1, A, B].
                for (int i = 0; i < arrList.size(); i++)
                {
                    cData.insertIntoDaySeries(0, arrList.get(i));
                }
            }
            else
            {
                // Otherwise the pages are appended newest first at the end, e.g. a range count of
                // -1 from getHistoryDataByCGI, which extends the history further back.
                for (int i = arrList.size() - 1; i >= 0; i--)
                {
                    // Example: pages [P1, P2, P3] appended to [A] give [A, P3, P2, P1], so higher
                    // indexes keep getting older.
                    cData.addToDaySeries(arrList.get(i));
                }
            }
        }
        else if (type == 1)
        {
            // Week, month and year series follow the same two rules as the day series.
            if (amount > 0 && amount <= cData.getWeekSeries().size())
            {
                cData.removeFromWeekSeries(0);
                for (int i = 0; i < arrList.size(); i++)
                {
                    cData.insertIntoWeekSeries(0, arrList.get(i));
                }
            }
            else
            {
                for (int i = arrList.size() - 1; i >= 0; i--)
                {
                    cData.addToWeekSeries(arrList.get(i));
                }
            }
        }
        else if (type == 2)
        {
            if (amount > 0 && amount <= cData.getMonthSeries().size())
            {
                cData.removeFromMonthSeries(0);
                for (int i = 0; i < arrList.size(); i++)
                {
                    cData.insertIntoMonthSeries(0, arrList.get(i));
                }
            }
            else
            {
                for (int i = arrList.size() - 1; i >= 0; i--)
                {
                    cData.addToMonthSeries(arrList.get(i));
                }
            }
        }
        else if (type == 3)
        {
            if (amount > 0 && amount <= cData.getYearSeries().size())
            {
                cData.removeFromYearSeries(0);

                for (int i = 0; i < arrList.size(); i++)
                {
                    cData.insertIntoYearSeries(0, arrList.get(i));
                }
            }
            else
            {
                for (int i = arrList.size() - 1; i >= 0; i--)
                {
                    cData.addToYearSeries(arrList.get(i));
                }
            }
        }
    }

    /**
     * Cuts a flat value list into chart pages: 24 values per day page, 7 per week page and 12 per
     * year page. Month pages hold as many values as their calendar month has days, starting from
     * the month of base. A shorter remainder at the end becomes its own last page, and an empty
     * list gives no pages. Example: 50 hourly values give pages of 24, 24 and 2.
     */
    public ArrayList<ArrayList<Float>> splitIntoGroups(ArrayList<Float> values, int type, long base)
    {
        ArrayList<ArrayList<Float>> arrList = new ArrayList<>();
        ArrayList<Float> lastArr = new ArrayList<>();
        int offset = 0;

        if (type == 3)
        {
            offset = 12;
        }
        else if (type == 0)
        {
            offset = 24;
        }
        else
        {
            offset = 7;
        }

        // True while the current page holds values that have not yet been added to the result.
        boolean scheduled = false;

        if (type == 2)
        {
            int mon = 0;
            int year = 0;
            Calendar c = Calendar.getInstance();
            // The month walk starts at the month of base and moves on one month per full page.
            c.setTimeInMillis(base);
            year = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);

            int count = 0;
            int i = 0;

            while (i < values.size())
            {
                int days = 0;
                days = this.daysInMonth(mon + 1, year);
                // Example: a base in January of a non-leap year with 40 values gives a page of 31
                // values, and the 9 left over form a partial February page.
                if (++count == days && count != 0)
                {
                    lastArr.add(values.get(i));
                    arrList.add(lastArr);
                    lastArr = new ArrayList<>();
                    // Setting the month one past the current one lets Calendar roll December into
                    // January of the next year, so February's length is taken from the right year.
                    c.set(Calendar.MONTH, mon + 1);
                    year = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    count = 0;
                    scheduled = false;
                }
                else
                {
                    lastArr.add(values.get(i));
                    scheduled = true;
                }
                i++;
            }

            // count is non-zero exactly when the last month was not filled, so the partial page is
            // added.
            if (count != 0)
            {
                if (lastArr.size() > 0)
                {
                    arrList.add(lastArr);
                    scheduled = false;
                }
            }
        }
        else
        {
            for (int i = 0; i < values.size(); i++)
            {
                int count = i + 1;

                // (i + 1) % offset closes a page after every offset-th value. With offset 7, for
                // example, the values at i 6 and 13 end the first two pages.
                if ((count % offset) == 0 && i != 0)
                {
                    lastArr.add(values.get(i));
                    arrList.add(lastArr);
                    lastArr = new ArrayList<>();
                    scheduled = false;
                }
                else
                {
                    lastArr.add(values.get(i));
                    scheduled = true;
                }
            }

            if (scheduled)
            {
                if (lastArr.size() > 0)
                {
                    arrList.add(lastArr);
                    scheduled = false;
                }
            }
        }
        return arrList;
    }

    /**
     * Month length for a 1-based month in the Gregorian calendar. February has 29 days when the
     * year is divisible by 400, or by 4 but not by 100, so a year divisible by 100 but not by 400
     * gives 28. Up to July the odd months have 31 days, and from August the even ones do. A month
     * of 0 or less returns 31.
     */
    private int daysInMonth(int month, int year)
    {
        if (month > 0)
        {
            if (month == 2)
            {
                if (year % 400 == 0)
                {
                    return 29;
                }
                else if (year % 4 == 0 && year % 100 != 0)
                {
                    return 29;
                }
                else
                {
                    return 28;
                }
            }
            if (month < 8)
            {
                if (month % 2 == 0)
                {
                    return 30;
                }
                else
                {
                    return 31;
                }
            }
            else
            {
                if (month % 2 == 0)
                {
                    return 31;
                }
                else
                {
                    return 30;
                }
            }
        }
        else
            return 31;
    }

    /**
     * Turns a dash-separated encoded series into floats, one per token, rounded to three decimals.
     * A token that is empty or "=" gives 0 and also resets the running value used for differences.
     * Example: "x-y--z" gives four entries with the third 0, while a trailing dash adds nothing
     * because split drops trailing empty tokens. With def set in day mode, every value other than
     * the first of each 24 becomes its difference from the previous decoded value.
     */
    public ArrayList<Float> parseValues(String str, int type, boolean def)
    {
        ArrayList<Float> floatArr = new ArrayList<>();
        String[] arr = str.split("-");
        if (arr == null)
        {
            return null;
        }
        float lastValue = 0f;

        for (int i = 0; i < arr.length; i++)
        {
            String buf = arr[i];
            float value = 0;
            float shownValue = 0;

            if (!buf.equals("=") && buf.length() >= 1)
            {
                value = decodeValue(buf,
                                                  def);
                shownValue = value;
                if (type == 0)
                {
                    if (i % 24 != 0)
                    {
                        if (def)
                        {
                            // hourly values are stored as running totals
                            shownValue = value - lastValue;

                        }
                    }
                }
            }
            // Rounding: 12.34567 becomes 12346 / 1000 = 12.346, and the division is done in float.
            Float nVal = Float.valueOf((float)Math.round(shownValue * 1000) / 1000);
            floatArr.add(nVal);
            // The raw decoded value, not the difference, is carried to the next token.
            lastValue = value;
        }
        return floatArr;
    }

    /**
     * The mode selects the series: 0 day, 1 week, 2 month, 3 year.
     */
    public ArrayList<ArrayList<Float>> getFormList()
    {
        // Returns the stored pages for the shown type under its store's mode. When appState, the
        // store or the chosen series is null, it returns createEmptyFormList instead, so callers
        // always receive a non-null list.
        ArrayList<ArrayList<Float>> result = new ArrayList<>();

        if(MyFrameLayout.appState == null) return createEmptyFormList();
        ChartStore formData;

        if(formType == 1)
        {
            formData = MyFrameLayout.appState.getSecondaryChartStore();
        }
        else
        {
            formData = MyFrameLayout.appState.getPrimaryChartStore();
        }

        if (this.debugEnabled) Log.e(this.logTag,
                                                "getFormList _formdata:" + formData);

        if (formData == null)
        {
            return createEmptyFormList();
        }
        else
        {
            int type = formData.getMode();

            if (this.debugEnabled) Log.e(this.logTag,
                                                    "getFormList _type:" + type);

            if (type == 3)
            {
                result = formData.getYearSeries();
            }
            else if (type == 2)
            {
                result = formData.getMonthSeries();
            }
            else if (type == 1)
            {
                result = formData.getWeekSeries();
            }
            else
            {
                result = formData.getDaySeries();
            }

            if(result != null)
                Log.e(this.logTag,
                                "getFormList _list:" + result.size());

            if (result == null)
                return createEmptyFormList();
        }
        return result;
    }

    /**
     * Fallback of 100 pages of 24 zeros, so paging code that indexes into the result finds
     * zero-filled pages instead of null.
     */
    private ArrayList<ArrayList<Float>> createEmptyFormList()
    {
        ArrayList<ArrayList<Float>> list = new ArrayList<>();

        for (int i = 0; i < 100; i++)
        {
            ArrayList<Float> floatArr = new ArrayList<>();

            for (int k = 0; k < 24; k++)
            {
                floatArr.add(0f);
            }
            list.add(floatArr);
        }
        return list;
    }

    // reads the string as a number whose digits are the characters of AppLog.valueChars
    private static float decodeValue(String s, boolean def)
    {
        // The last character is the lowest digit. With an alphabet of N characters, a
        // two-character string whose characters sit at positions 2 and 5 of the alphabet decodes
        // to 2 × N + 5. A character missing from the alphabet adds nothing but still takes up a
        // digit place. With def set, the result is scaled by 0.001.
        char[] format = AppLog.valueChars;
        int value = 0;
        int offset = s.length();

        for (int i = 0; i < s.length(); i++)
        {
            // The walk runs from the end, so i is the place-value exponent.
            char c = s.charAt(offset - i - 1);

            for (int k = 0; k < format.length; k++)
            {
                char cc = format[k];

                if (c == cc)
                {
                    value += (int) (Math.pow(format.length, i) * k);
                    break;
                }
            }
        }
        float result = value;
        if (def)
        {
            result = result * 0.001f;
        }
        return result;
    }

    /**
     * Builds a new chart for the state's page and hands it to switchFormView. With a null list the
     * chart is empty; otherwise the list must contain info's pageIndex. style picks the chart
     * look, and animStyle picks the slide: 3 brings the page in from the left and 4 from the
     * right.
     */
    private void showFormPage(FormState info, ArrayList<ArrayList<Float>> _list, String yString, int style, int animStyle)
    {
        if (this.debugEnabled) Log.e(this.logTag, "changePage2");

        if (this.debugEnabled) Log.e(this.logTag, "getXRowSize = " + info.getXRowCount());
        FormView newForm;
        if (_list == null)
        {
            newForm = new FormView(
                                                                 getContext(),
                                                                                         info.getXRowCount(),
                                                                         info.getYRowCount());
        }
        else
        {
            newForm = new FormView(
                    getContext(),
                    _list.get(info.getPageIndex()),
                    info.getXRowCount(),
                    info.getYRowCount());
        }
        newForm.setYUnit(yString);
        newForm.setXUnit(info.getXUnit());
        newForm.setXRowTextArray(info.getXRowTextArray());
        newForm.setFormStyle(style);
        switchFormView(newForm, animStyle);
    }

    /**
     * Steps one page in the swipe direction and moves currentTime by one period to match. A
     * leftward or zero offset goes to the next lower index, which is newer, and advances the time.
     * A rightward offset goes to a higher, older index and moves the time back. With no newer page
     * the chart snaps back; with no older page, awaitingMore is set, older data is fetched on a
     * new thread, and onFormDataReceived finishes the step.
     */
    private void changePage(int swipeOffset)
    {
        if (this.debugEnabled) Log.e(this.logTag, "changePage1");

        FormState fState = null;
        fState = formType == 1 ? humidityState : tempState;
        if (swipeOffset <= 0)
        {
            if (this.debugEnabled) Log.e(this.logTag, "X < 0");
            int index = fState.getPageIndex() - 1;
            ArrayList<ArrayList<Float>> _list = getFormList();
            try
            {
                if (index < _list.size() && index >= 0)
                {
                    this.pageBusy = true;
                    int style = 2;

                    int period = fState.getDisplayMode();

                    if (period == 2)
                    {
                        Calendar date = Calendar.getInstance();
                        date.setTimeInMillis(fState.getCurrentTime());
                        // Calendar.set is lenient, so adding one to December's month rolls over
                        // into January of the next year; the year and week steps work the same
                        // way.
                        date.set(Calendar.MONTH, date.get(Calendar.MONTH) + 1);
                        fState.setCurrentTime(date.getTimeInMillis());
                    }
                    else if (period == 3)
                    {
                        Calendar date = Calendar.getInstance();
                        date.setTimeInMillis(fState.getCurrentTime());
                        date.set(Calendar.YEAR, date.get(Calendar.YEAR) + 1);
                        fState.setCurrentTime(date.getTimeInMillis());
                    }
                    else if (period == 1)
                    {
                        Calendar date = Calendar.getInstance();
                        date.setTimeInMillis(fState.getCurrentTime());
                        date.set(Calendar.WEEK_OF_YEAR, date.get(Calendar.WEEK_OF_YEAR) + 1);
                        fState.setCurrentTime(date.getTimeInMillis());
                    }
                    else
                    {
                        // The day view steps by exactly 24 hours and uses chart style 1.
                        long time = fState.getCurrentTime();
                        Calendar date = Calendar.getInstance();
                        date.setTimeInMillis(time + DateUtils.DAY_IN_MILLIS);
                        fState.setCurrentTime(date.getTimeInMillis());
                        style = 1;
                    }
                    fState.setPageIndex(index);
                    String unit;
                    if(formType == 0)
                        unit = yUnit;
                    else unit = humidityUnit;
                    showFormPage(fState, _list, unit, style, 4);
                    animateDateLabel();
                }
                else
                {
                    // Index 0 is the newest page, so there is nothing further forward to show.
                    resetPagePosition();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (this.debugEnabled) Log.e(this.logTag, "X > 0");
            int index = fState.getPageIndex() + 1;
            ArrayList<ArrayList<Float>> _list = getFormList();
            if (index >= 0 && index < _list.size())
            {
                if (this.debugEnabled) Log.e(this.logTag, "index>=0,list>index");
                this.pageBusy = true;
                int style = 2;

                int period = fState.getDisplayMode();

                if (period == 2)
                {
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(fState.getCurrentTime());
                    // Month 0 minus 1 rolls back to December of the previous year.
                    date.set(Calendar.MONTH, date.get(Calendar.MONTH) - 1);
                    fState.setCurrentTime(date.getTimeInMillis());
                }
                else if (period == 3)
                {
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(fState.getCurrentTime());
                    date.set(Calendar.YEAR, date.get(Calendar.YEAR) - 1);
                    fState.setCurrentTime(date.getTimeInMillis());
                }
                else if (period == 1)
                {
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(fState.getCurrentTime());
                    date.set(Calendar.WEEK_OF_YEAR, date.get(Calendar.WEEK_OF_YEAR) - 1);
                    fState.setCurrentTime(date.getTimeInMillis());
                }
                else
                {
                    long time = fState.getCurrentTime();
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(time - DateUtils.DAY_IN_MILLIS);
                    fState.setCurrentTime(date.getTimeInMillis());
                    style = 1;
                }
                fState.setPageIndex(index);
                String unit;
                if(formType == 0)
                    unit = yUnit;
                else unit = humidityUnit;
                showFormPage(fState, _list, unit, style, 3);
                animateDateLabel();
            }
            else
            {

                if (this.debugEnabled) Log.e(this.logTag, "index<0,list<index");

                // awaitingMore tells onFormDataReceived to step to the next older page once the
                // fetched pages are stored.
                this.awaitingMore = true;

                showWaitingByType(1);

                // The fetch runs on its own thread, and its reply is handled by onDataReceived.
                Thread thread = new Thread() {
                    public void run()
                    {
                        EnvirSensorHistory.this.getHistoryDataByCGI();
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * Flips the period label and writes the new text when the flip ends, so the old text shows
     * during the motion. The set combines a 500 ms full turn about the X axis with a fade from
     * full to half opacity. It is started through post, so it runs on the view's UI thread. The
     * end listener also clears switchingType, which lets toggleFormType run again.
     */
    private void animateDateLabel()
    {
        if (dataInfoView == null)
        {
            return;
        }

        AnimationSet animGroup = new AnimationSet(
        true);
        Animation labelFlip = new FlipAnimation(0, -360, dataInfoView.getWidth(),
                dataInfoView.getHeight() / 2,
                                                        0,
                                                        false);

        Animation labelAlpha = new AlphaAnimation(1.0f, 0.5f);
        labelAlpha.setDuration(500);
        labelFlip.setDuration(500);
        animGroup.addAnimation(labelAlpha);
        animGroup.addAnimation(labelFlip);

        animGroup.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation Animation)
            {
                FormState fState = formType == 1 ? humidityState : tempState;

                int period = fState.getDisplayMode();
                long time = fState.getCurrentTime();
                Date date = new Date(time);

                final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy");
                final SimpleDateFormat SDF2 = new SimpleDateFormat("MM/yyyy");
                final SimpleDateFormat SDF3 = new SimpleDateFormat("yyyy");
                String dateText;
                // Week labels span the Sunday and Saturday of the week holding currentTime, both
                // resolved inside the calendar's current week.
                if (period == 1)
                {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(time);
                    c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    String endText = SDF.format(new Date(c.getTimeInMillis()));
                    c.get(Calendar.WEEK_OF_YEAR);
                    c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    String startText = SDF.format(new Date(c.getTimeInMillis()));
                    dateText = startText + "-" + endText;
                }
                else if (period == 2)
                {
                    dateText = SDF2.format(date);
                }
                else if (period == 3)
                {
                    dateText = SDF3.format(date);
                }
                else
                {
                    dateText = SDF.format(date);
                }
                dataInfoView.setText(dateText);

                if(switchingType)
                    switchingType = false;
            }

            public void onAnimationRepeat(Animation Animation)
            {
            }

            public void onAnimationStart(Animation Animation)
            {
            }
        });

        post(() -> runLabelAnimation(animGroup));
    }

    /**
     * Starts the label animation, plus a shorter 300 ms half turn on the ic_data_info_back view,
     * which must be in the inflated layout.
     */
    private void runLabelAnimation(
            AnimationSet animGroup)
    {
        dataInfoView.startAnimation(animGroup);
        Animation labelFlip2 = new FlipAnimation(0, -180, dataInfoView.getWidth(),
                dataInfoView.getHeight() / 2,
                                                         0,
                                                         false);
        labelFlip2.setDuration(300);

        View backButton = findViewById(R.id.ic_data_info_back);

        backButton.startAnimation(labelFlip2);
    }

    /**
     * Requests the period just before the one shown, for paging back past the stored pages. Ranges
     * count back from currentTime: 7 days ending the previous day, 12 weeks from Sunday to
     * Saturday ending the previous week, 12 months ending the last day of the previous month, or 4
     * years ending the previous December. The range count is set to -1, so storeHistoryData
     * appends the result as older pages.
     */
    private void getHistoryDataByCGI()
    {
        if (this.lifeManager != null && MyFrameLayout.appState != null)
        {
            FormState fState = formType == 1 ? humidityState : tempState;

            ChartStore formData;

            if(formType == 1)
            {
                formData = MyFrameLayout.appState.getSecondaryChartStore();
            }
            else
            {
                formData = MyFrameLayout.appState.getPrimaryChartStore();
            }

            if (formData == null)
            {
                if(formType == 1)
                {
                    formData = new MemoryChartStore();
                }
                else
                {
                    formData = new ResettableChartStore();
                }
            }
            int type = fState.getSelectedMode();
            // The store's mode is set to the selected one so that storeHistoryData files the reply
            // under the same period.
            formData.setMode(type);

            long timeEnd = 0;

            long timeStart = 0;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(fState.getCurrentTime());

            if (type == 0)
            {
                int date = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.DAY_OF_YEAR, date - 1);
                timeEnd = calendar.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.DAY_OF_YEAR, date - 7);
                timeStart = calendar.getTimeInMillis();
                formData.setDayRange(timeStart,
                                               timeEnd);
            }
            else if (type == 1)
            {
                int week = calendar.get(Calendar.WEEK_OF_YEAR);
                calendar.set(Calendar.WEEK_OF_YEAR, week - 1);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                timeEnd = calendar.getTimeInMillis();
                calendar.set(Calendar.WEEK_OF_YEAR, week - 12);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                timeStart = calendar.getTimeInMillis();
                formData.setWeekRange(timeStart, timeEnd);
            }
            else if (type == 2)
            {
                // Example: a shown time in June gives an end on the last day of May and a start on
                // the first of June a year earlier. Day 1 minus one day lands in May, and May
                // minus 11 months rolls back over the year.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.setTimeInMillis(calendar.getTimeInMillis() - DateUtils.DAY_IN_MILLIS);
                timeEnd = calendar.getTimeInMillis();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 11);
                timeStart = calendar.getTimeInMillis();
                formData.setMonthRange(timeStart, timeEnd);
            }
            else if (type == 3)
            {
                int year = calendar.get(Calendar.YEAR);
                calendar.set(Calendar.YEAR, year - 1);
                calendar.set(Calendar.MONTH, 11);
                timeEnd = calendar.getTimeInMillis();
                calendar.set(Calendar.YEAR, year - 4);
                calendar.set(Calendar.MONTH, 0);
                timeStart = calendar.getTimeInMillis();
                formData.setYearRange(timeStart, timeEnd);
            }
            // onFormDataReceived copies endTime into currentTime, so the label moves back with the
            // data.
            fState.setEndTime(timeEnd);
            fState.setRangeCount(-1);
            formData.setRangeCount(-1);

            if (this.debugEnabled) Log.e(this.logTag, "getHistoryDataByCGI");

            requestHistoryData();
        }
        else
        {
            // Without a LifeManager or app state nothing is sent, and message 3 just hides the
            // waiting indicator.
            Message msg = this.handler.obtainMessage(3);
            handler.sendMessage(msg);
        }
    }

    /**
     * Asks the device for its clock with command value 17. parseSystemTime handles the reply, and
     * applySystemTime then starts the history request, so each load begins from a fresh device
     * time.
     */
    private void requestCurrentTime()
    {
        showWaitingByType(1);

        sendCustomCommand("get",
        AppState.ntpSettings, 17);
        if (this.debugEnabled) Log.e(this.logTag,
                                                "historyPage,GET CURRENT SYSTEM TIME");
    }

    /**
     * ChartStore keeps one last request time per mode: lastDayTime, lastWeekTime, lastMonthTime
     * and lastYearTime. updateHistoryData writes the same pairs back, so these mappings must stay
     * aligned.
     */
    private void initStates(AppState state)
    {
        // Both types start in day mode, with currentTime at their store's last day request time. A
        // missing store is replaced by a new one of its kind, used here only to read the starting
        // values.
        this.tempState = new FormState();

        ChartStore cStore = state.getPrimaryChartStore();

        if (cStore == null)
        {
            cStore = new ResettableChartStore();
        }

        this.tempState.setDisplayMode(0);
        this.tempState.setSelectedMode(0);
        this.tempState.setLastDayTime(cStore.getLastDayTime());
        this.tempState.setLastWeekTime(cStore.getLastWeekTime());
        this.tempState.setLastMonthTime(cStore.getLastMonthTime());
        this.tempState.setLastYearTime(cStore.getLastYearTime());
        this.tempState.setCurrentTime(cStore.getLastDayTime());

        this.humidityState = new FormState();

        cStore = state.getSecondaryChartStore();

        if (cStore == null)
        {
            cStore = new MemoryChartStore();
        }

        this.humidityState.setDisplayMode(0);
        this.humidityState.setSelectedMode(0);
        this.humidityState.setLastDayTime(cStore.getLastDayTime());
        this.humidityState.setLastWeekTime(cStore.getLastWeekTime());
        this.humidityState.setLastMonthTime(cStore.getLastMonthTime());
        this.humidityState.setLastYearTime(cStore.getLastYearTime());
        this.humidityState.setCurrentTime(cStore.getLastDayTime());
    }
    /**
     * Sends the history request for the shown sensor type. The mode-to-range pairing must match
     * the one used when the ranges are written: mode 0 uses the day range, 1 the week range, 2 the
     * month range and 3 the year range.
     */
    private void requestHistoryData()
    {
        // Also records the temperature unit in AppLog.eventValue, which the next updateHistoryData
        // compares to detect a unit change. Needs MyFrameLayout.appState to be non-null, which
        // both callers check before calling.
        if (AppState.sensorSettings != null)
        {
            AppLog.eventValue = AppState.sensorSettings.events.temperatureUnit;
        }
        else if (AppState.deviceState != null)
        {
            AppLog.eventValue = AppState.deviceState.events.temperatureUnit;
        }

        MoistureEventsConfig rf = new MoistureEventsConfig();

        TemperatureHistorySettings aa = new TemperatureHistorySettings();

        FormState fState = formType == 1 ? humidityState : tempState;

        ChartStore formData;

        if(formType == 1)
        {
            formData = MyFrameLayout.appState.getSecondaryChartStore();
        }
        else
        {
            formData = MyFrameLayout.appState.getPrimaryChartStore();
        }
        if (formData == null)
        {
            if (formType == 1)
            {
                formData = new MemoryChartStore();
            }
            else
            {
                formData = new ResettableChartStore();
            }
        }
        int type = fState.getSelectedMode();

        long time1 = 0;
        long time2 = 0;

        long[] range = null;

        String outFormat = "";
        String rangeFormat = "";

        if (type == 0)
        {
            range = formData.getDayRange();

            // Each mode asks for one step finer than its page: hourly values for day pages, daily
            // values for week and month pages, and monthly values for year pages.
            outFormat = "HOUR";
            rangeFormat = "yyyyMMddHH";
        }
        else if (type == 1)
        {
            range = formData.getWeekRange();
            outFormat = "DAY";
            rangeFormat = "yyyyMMdd";
        }
        else if (type == 2)
        {
            range = formData.getMonthRange();
            outFormat = "DAY";
            rangeFormat = "yyyyMMdd";
        }
        else
        {
            range = formData.getYearRange();
            outFormat = "MONTH";
            rangeFormat = "yyyyMM";
        }

        time1 = range[0];

        if (range.length > 1)
        {
            time2 = range[1];
        }
        else
        {
            time2 = -1;
        }

        rf.events.moistureHistoryUnit = outFormat;

        aa.events.historyUnit = outFormat;

        // Locale.ENGLISH keeps the formatted digits ASCII whatever the phone's locale.
        SimpleDateFormat dFormat = new SimpleDateFormat(rangeFormat, Locale.ENGLISH);

        // With a positive end the date field is start-end, for example two yyyyMMddHH stamps
        // joined by a dash in day mode; otherwise only the start is sent.
        if (time2 > 0)
        {
            rf.events.moistureHistoryDate = dFormat.format(new Date(time1)) + "-" + dFormat.format(new Date(time2));
            aa.events.historyDate = dFormat.format(new Date(time1)) + "-" + dFormat.format(new Date(time2));
        }
        else
        {
            rf.events.moistureHistoryDate = dFormat.format(new Date(time1));
            aa.events.historyDate = dFormat.format(new Date(time1));
        }

        if (formType == 1)
        {
            if (this.debugEnabled) Log.e(this.logTag,
                                                    "RH date = " + rf.events.moistureHistoryDate);
            else if (this.debugEnabled) Log.e(this.logTag,
                                                    "Temp date = " + aa.events.historyDate);
        }

        // Only one of the two prepared requests is sent, the one matching the shown type.
        if(formType == 1)
        {
            sendCustomCommand("get", rf, 19);

        }
        else
        {
            sendCustomCommand("get", aa, 18);

        }
        if (this.debugEnabled) Log.e(this.logTag, "GET HISTORY DATA");
    }

    /**
     * Turns the clock reply into systemTime and starts the history update. The status time is read
     * as yyyyMMddHHmmss; the literal "-1" and an unparsable value both set systemTime to -1. A
     * null ntpSettings returns before any request, so no history is asked for.
     */
    public void applySystemTime()
    {
        this.retryCount = 0;

        SimpleDateFormat format = new SimpleDateFormat(
        "yyyyMMddHHmmss", Locale.ENGLISH);

        NtpSettings userList = AppState.ntpSettings;

        if (userList == null)
        {
            return;
        }
        else
        {
            if (userList.status.systemTime.equals("-1"))
            {
                this.systemTime = -1;
            }
            else
            {
                Date d;
                try
                {
                    d = format.parse(AppState.ntpSettings.status.systemTime);
                    this.systemTime = d.getTime();
                }
                catch (ParseException e)
                {
                    this.systemTime = -1;
                }
            }

            if (this.debugEnabled) Log.e(this.logTag,
                                                    "systemTime = " + this.systemTime);

            this.updateHistoryData();
        }
    }
    /**
     * Works out the range to fetch for the selected mode, up to systemTime, and the number of
     * pages it spans. With no earlier request it starts a fixed span back; otherwise it starts at
     * the beginning of the period holding the previous request. The new time is saved as the
     * previous request time in both the state and the store. The page count becomes the range
     * count that storeHistoryData uses to choose the incremental path.
     */
    private void updateHistoryData()
    {

        AppState state = MyFrameLayout.appState;

        if (this.lifeManager == null || state == null)
        {
            Message msg = this.handler.obtainMessage(3);
            handler.sendMessage(msg);
            return;
        }

        FormState fState = formType == 1 ? humidityState : tempState;

        long currTime = this.systemTime;

        ChartStore formData;

        if(formType == 1)
        {
            formData = state.getSecondaryChartStore();
        }
        else
        {
            formData = state.getPrimaryChartStore();
        }
        if (formData == null)
        {
            if (formType == 1)
            {
                formData = new MemoryChartStore();
            }
            else
            {
                formData = new ResettableChartStore();
            }
        }

        int mode = fState.getSelectedMode();

        // As in getHistoryDataByCGI, the mode is set on the store so the reply is filed under the
        // selected period.
        formData.setMode(mode);

        int steps = 0;
        long timeEnd = 0;
        long timeStart = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currTime);

        if (mode == 0)
        {
            long lastTime = fState.getLastDayTime();
            int currDay = 0;
            Boolean reverseUpdate = Boolean.FALSE;

            if (AppState.sensorSettings != null)
            {
                // A temperature unit change since the last request forces a fresh seven-day load.
                // For the temperature type it also clears the stored series, so values in the old
                // unit are not mixed with new ones.
                if (AppLog.eventValue != AppState.sensorSettings.events.temperatureUnit)
                {
                    reverseUpdate = Boolean.TRUE;
                    if (formType == 0)
                    {
                        ((ResettableChartStore)formData).clearSeries();
                    }
                }
            }

            if (lastTime <= 0 || reverseUpdate)
            {
                // no earlier data or the event value changed: start seven days back
                currDay = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.set(Calendar.DAY_OF_YEAR, currDay - 7);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                timeStart = calendar.getTimeInMillis();
            }
            else
            {
                // Starting at hour 0 of the previous request's day fetches that day again up to
                // now, and that day's page replaces the newest stored page.
                calendar.setTimeInMillis(lastTime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                timeStart = calendar.getTimeInMillis();
            }
            fState.setLastDayTime(currTime);
            formData.setLastDayTime(currTime);
            // Example: a currTime of 14:30 and a start seven days earlier at 00:30 span about 7.6
            // days, rounded up to 8 pages. The minutes are kept because only the hour is reset.
            steps = (int)Math.ceil((currTime - timeStart) / 86400000f);
            formData.setDayRange(timeStart,
                                           currTime);
        }
        else if (mode == 1)
        {
            long lastWeek = fState.getLastWeekTime();

            // With no earlier week request, the range starts on the Sunday twelve weeks back.
            if (lastWeek <= 0)
            {
                int currDay = calendar.get(Calendar.WEEK_OF_YEAR);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                calendar.set(Calendar.WEEK_OF_YEAR, currDay - 12);
                timeStart = calendar.getTimeInMillis();
            }
            else
            {
                calendar.setTimeInMillis(lastWeek);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                timeStart = calendar.getTimeInMillis();
            }
            fState.setLastWeekTime((currTime));
            formData.setLastWeekTime(currTime);
            // Same rounding with a week length, so 12 weeks and 3 days give 13 steps.
            steps = (int)Math.ceil((currTime - timeStart) / 604800000f);
            formData.setWeekRange(timeStart, currTime);
        }
        else if (mode == 2)
        {
            long lastMonth = fState.getLastMonthTime();

            if (lastMonth <= 0)
            {
                int currMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, currMonth - 12);
                timeStart = calendar.getTimeInMillis();
                steps = 12;
            }
            else
            {
                int currMonth = calendar.get(Calendar.MONTH) + 1;
                int lastMonthIndex = 0;
                calendar.setTimeInMillis(lastMonth);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                timeStart = calendar.getTimeInMillis();
                lastMonthIndex = calendar.get(Calendar.MONTH) + 1;
                // Counts months including both ends and wraps across a year change. Last November
                // (11) and current March (3) give 3 - 11 + 1 = -7, so the count becomes 3 + 13 -
                // 11 = 5 steps, November to March.
                steps = (currMonth - lastMonthIndex) + 1;
                if (steps < 1)
                {
                    steps = (currMonth + 13) - lastMonthIndex;
                }
            }
            fState.setLastMonthTime((currTime));
            formData.setLastMonthTime(currTime);
            formData.setMonthRange(timeStart, currTime);
        }
        else if (mode == 3)
        {
            long lastYear = fState.getLastYearTime();

            if (lastYear <= 0)
            {
                int currYear = calendar.get(Calendar.YEAR);

                calendar.set(Calendar.YEAR, currYear - 4);
                calendar.set(Calendar.MONTH, 0);
                timeStart = calendar.getTimeInMillis();
                steps = 4;
            }
            else
            {
                int currYear = calendar.get(Calendar.YEAR);
                int lastYearIndex = 0;
                calendar.setTimeInMillis(lastYear);
                calendar.set(Calendar.MONTH, 0);
                timeStart = calendar.getTimeInMillis();
                lastYearIndex = calendar.get(Calendar.YEAR);
                // Counts years including both ends, so the previous year and the current one give
                // 2.
                steps = Math.abs(currYear - lastYearIndex) + 1;
            }
            fState.setLastYearTime((currTime));
            formData.setLastYearTime(currTime);
            formData.setYearRange(timeStart,
                                           currTime);
        }
        // onFormDataReceived copies endTime into currentTime when the reply is shown.
        fState.setEndTime(currTime);
        fState.setRangeCount(steps);
        formData.setRangeCount(steps);

        if (this.debugEnabled) Log.e(this.logTag,
                                                "updateHistoryDataByCGI, FormType:" + formType);

        requestHistoryData();
    }

    /**
     * Picks the temperature unit label, builds both paging states and asks for the device clock,
     * which starts the first history load. When appState is null it returns early and does none of
     * this.
     */
    public void initDataAndTime()
    {
        if(MyFrameLayout.appState == null) return;

        if(AppState.deviceState.events.temperatureUnit == 1)
            yUnit = "(°F)";
        else
            yUnit = "(°C)";

        initStates(MyFrameLayout.appState);

        this.requestCurrentTime();
    }

    // animation
    public class FlipAnimation extends Animation
    {
        /**
         * Rotates a view about the horizontal axis from fromDegree to toDegree through a Camera,
         * turning around the point (pivotX, pivotY); the date label flips use it.
         */
        private final float  pivotX;

        private final float  pivotY;

        private final boolean reverseDirection;

        private Camera camera;

        private final float  fromDegree;

        private final float  toDegree;

        public FlipAnimation(float fromDegree, float toDegree, float pivotX,
                float pivotY, float pivotZ, boolean reverseDirection)
        {
            this.fromDegree = fromDegree;
            this.toDegree = toDegree;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.reverseDirection = reverseDirection;
        }

        /**
         * Interpolates the angle linearly, so going from 0 to -360 gives -180 at interpolatedTime
         * 0.5. The camera matrix rotates about the origin, so preTranslate by minus the pivot and
         * postTranslate by the pivot make the turn happen around the pivot point. save and restore
         * keep camera changes from building up across frames.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            float fromDegree = this.fromDegree;
            float degree = fromDegree
                           + (toDegree - fromDegree) * interpolatedTime;
            float pivotXf = pivotX;
            float pivotYf = pivotY;
            Camera camera = this.camera;
            Matrix matrix = t.getMatrix();

            camera.save();
            if (reverseDirection)
            {
                camera.translate(0.0f, 0.0f, 0.0f);
            }
            else
            {
                camera.translate(0.0f, 0.0f, 0.0f);
            }
            camera.rotateX(degree);
            camera.getMatrix(matrix);
            camera.restore();

            matrix.preTranslate(-pivotXf, -pivotYf);
            matrix.postTranslate(pivotXf, pivotYf);
        }

        /**
         * The Camera is created here, and Animation runs initialize before the first
         * applyTransformation, which relies on it.
         */
        @Override
        public void initialize(int width, int height, int parentWidth,
                int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
        }
    }

    /**
     * Puts the new chart into the page about to be shown and brings that page to the top of
     * meterLayout. The slide then moves the old page out; animStyle 3 and 4 pick the direction,
     * and any other value leaves both pages unanimated.
     */
    private void showSwitchedView(LinearLayout newPage, FormView newForm, int animStyle, LinearLayout lastPage)
    {
        newPage.removeAllViewsInLayout();

        newPage.addView(newForm, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                ViewGroup.LayoutParams.MATCH_PARENT));
        AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
                                                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                                                   ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                                           0,
                                                                                                           0);
        // Removing and re-adding puts the page last, so it draws above the other children.
        meterLayout.removeView(newPage);
        meterLayout.addView(newPage, param);

        switch (animStyle)
        {
            case 3:
                slideInFromRight(lastPage, newPage);
                break;
            case 4:
                slideInFromLeft(lastPage, newPage);
                break;
        }
    }
    /**
     * Moves the old page right off screen while the new page enters from the left, both over 700
     * ms. View animations change only drawing, so each end listener lays the view out at its final
     * x to keep it there. The incoming end clears pageBusy and trims meterLayout to the base chart
     * plus the shown page.
     */
    public void slideInFromRight(final LinearLayout currentView, final LinearLayout anotherView)
    {
        Animation a4 = new TranslateAnimation(0.0f,
                                                                 this.getWidth(),
                                                                 0.0f, 0.0f);

        a4.setDuration(700);
        a4.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation)
            {
                int left = getWidth();
                int top = currentView.getTop();
                int width = currentView.getWidth();
                int height = currentView.getHeight();
                currentView.clearAnimation();
                currentView.layout(left, top, left + width, top + height);

                // The outgoing page is emptied once it is off screen; showSwitchedView refills it
                // on its next turn.
                currentView.removeAllViewsInLayout();

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {

            }
        });
        Animation a2 = new TranslateAnimation(-this.getWidth(),
                                                                 0.0f, 0.0f, 0.0f);
        a2.setDuration(700);
        AnimationSet as = new AnimationSet(true);

        as.addAnimation(a2);
        as.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation)
            {
                int left = 0;
                int top = anotherView.getTop();
                int width = anotherView.getWidth();
                int height = anotherView.getHeight();

                anotherView.clearAnimation();
                anotherView.layout(left, top, left + width, top + height);

                pageBusy = false;

                // With the base chart at index 0 and the new page last, index count - 2 is the
                // page that was shown before.
                if(meterLayout.getChildCount() > 2)
                    meterLayout.removeViewAt( meterLayout.getChildCount() - 2);


            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {

            }
        });

        anotherView.startAnimation(as);
        currentView.startAnimation(a4);
    }
    /**
     * Mirror of slideInFromRight: the old page leaves to the left while the new one enters from
     * the right and fades from 0.1 to full opacity over the same 700 ms. Its end listeners do the
     * same layout, pageBusy and child trimming work.
     */
    public void slideInFromLeft(final LinearLayout currentView, final LinearLayout anotherView)
    {
        Animation a1 = new TranslateAnimation(0.0f,
                                                                -this.getWidth(),
                                                                         0.0f, 0.0f);
        a1.setDuration(700);

        a1.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation)
            {
                int left = -getWidth();
                int top = currentView.getTop();
                int width = currentView.getWidth();
                int height = currentView.getHeight();

                currentView.clearAnimation();
                currentView.layout(left, top, left + width, top + height);
                currentView.removeAllViewsInLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });

        Animation a3 = new TranslateAnimation(this.getWidth(), 0.0f,
                                                                          0.0f, 0.0f);
        a3.setDuration(700);
        Animation alpha = new AlphaAnimation(0.1f, 1.0f);
        AnimationSet as = new AnimationSet(true);

        alpha.setDuration(700);
        as.addAnimation(a3);
        as.addAnimation(alpha);
        as.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation)
            {
                int left = 0;
                int top = anotherView.getTop();
                int width = anotherView.getWidth();
                int height = anotherView.getHeight();

                anotherView.clearAnimation();
                anotherView.layout(left, top, left + width, top + height);

                pageBusy = false;

                if(meterLayout.getChildCount() > 2)
                    meterLayout.removeViewAt( meterLayout.getChildCount() - 2);

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {

            }
        });
        anotherView.startAnimation(as);
        currentView.startAnimation(a1);
    }

    //switch form view
    private void switchFormView(FormView newForm, int animStyle)
    {
        // Makes newForm the current chart at once and gives it to the page that is not shown,
        // flipping activeLayoutIndex. The view work is posted, so it runs later on the UI thread.
        // Example: with leftPage shown (index 0) the chart goes into rightPage and the index
        // becomes 1.
        if (debugEnabled) Log.e(logTag, "switchView");

        // formView changes before the posted work runs, so touch code in between reads the new
        // chart's size.
        formView = newForm;

        LinearLayout showPage;
        LinearLayout hidePage;
        if (activeLayoutIndex == 0) {
            hidePage = this.leftPage;
            showPage = this.rightPage;
            activeLayoutIndex = 1;
        } else {
            hidePage = this.rightPage;
            showPage = this.leftPage;
            activeLayoutIndex = 0;
        }
        post(() -> showSwitchedView(showPage, newForm, animStyle, hidePage));
    }

    /**
     * Sets day mode on both types, so switching type keeps the period, then asks for the device
     * clock on a worker thread; the clock reply starts the reload. The menu closes at once without
     * waiting for the reply.
     */
    private OnClickListener dayModeClick = new OnClickListener() {

        @Override
        public void onClick(View v)
        {
            v.setEnabled(false);

            Thread thread = new Thread() {
                public void run()
                {
                    FormState nwState = humidityState;

                    nwState.setSelectedMode(0);

                    nwState = tempState;

                    nwState.setSelectedMode(0);

                    requestCurrentTime();
                }
            };
            thread.start();

            if (menuDialog != null && menuDialog.isShowing())
            {
                menuDialog.cancel();
            }
            v.setEnabled(true);
        }
    };

    /**
     * Same as dayModeClick with mode 2, month.
     */
    private OnClickListener monthModeClick = new OnClickListener() {

        @Override
        public void onClick(View v)
        {
            v.setEnabled(false);

            Thread thread = new Thread() {
                public void run()
                {
                    FormState nwState = humidityState;

                    nwState.setSelectedMode(2);

                    nwState = tempState;

                    nwState.setSelectedMode(2);

                    requestCurrentTime();
                }
            };
            thread.start();

            if (menuDialog != null && menuDialog.isShowing())
            {
                menuDialog.cancel();
            }
            v.setEnabled(true);
        }
    };

    /**
     * Same as dayModeClick with mode 3, year.
     */
    private OnClickListener yearModeClick = new OnClickListener() {

        @Override
        public void onClick(View v)
        {
            v.setEnabled(false);

            Thread thread = new Thread() {
                public void run()
                {
                    FormState nwState = humidityState;

                    nwState.setSelectedMode(3);

                    nwState = tempState;

                    nwState.setSelectedMode(3);

                    requestCurrentTime();
                }
            };
            thread.start();

            if (menuDialog != null && menuDialog.isShowing())
            {
                menuDialog.cancel();
            }
            v.setEnabled(true);
        }
    };
}
