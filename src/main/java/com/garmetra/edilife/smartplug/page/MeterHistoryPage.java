/*
 * Shows metered power history as a chart that is paged by swiping and drawn in energy or cost
 * units. applyDateRange and getMeterDataByCGI work out a time window for the selected day, week,
 * month or year mode. They store that window in the shared DeviceState history store, and
 * publishDateRange sends it as a history request through the host's UI controller. refreshForm
 * reads the loaded series through getMeterList, and showForm builds a FormView that swapFormView
 * slides in, alternating between two slot layouts. Drags on the chart call shiftPeriod, which
 * moves the page index and the shown time, or starts a new window request once the loaded pages
 * run out. The price per kWh is edited in a validated dialog and sent as its own job, and the
 * animating flag blocks new drags until a slide ends.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.animation.Rotate3dAnimation;
import app.cgi.DialogFactory;
import app.cgi.ViewHelper;
import app.cgi.DensityUtils;
import app.data.PowerHistoryMessage;
import app.device.settings.PowerConfig;
import app.device.settings.UnitPriceConfig;
import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.mainframe.MainFragment;
import app.state.DeviceState;
import app.state.FormState;
import app.state.ListStoreImpl;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.FormView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Hosts the history chart as a BasePage and answers the host's dialog and title-bar callbacks
 * through DialogButtonListener and ActionListener.
 */
public class MeterHistoryPage extends BasePage implements DialogButtonListener, ActionListener {
    //view setup and status.
    private boolean pendingInit;
    /**
     * This field is null until onModeToggle stores the button that was pressed.
     */
    private ImageButton modeButton;
    /**
     * The FormView shown in the front slot. swapFormView replaces it, touch handling reads its
     * width and height, and onPriceChanged, onModeToggle and refreshForm update it in place.
     */
    private FormView formView;
    //the main frame.
    private MainFragment host;

    // Touch tracking state for slide gesture
    private boolean animating = false;
    /**
     * Horizontal drag distance in pixels from touchStartX, recomputed on every move. shiftPeriod
     * takes its sign as the paging direction, and snapBackForm sets it back to zero.
     */
    private int touchOffset = 0;
    private float touchStartX = 0;
    // form layout and views.
    private LinearLayout slotFirst;
    private LinearLayout slotSecond;
    /**
     * Parent of the base form and the slot layouts. Children are placed with AbsoluteLayout
     * params, so a slot can be offset by exactly the drag distance.
     */
    private AbsoluteLayout formLayout;

    // chart unit: 0 shows kWh, 1 shows cost.
    public static int formType;
    /**
     * Tells which slot holds the shown chart: 0 for slotFirst, 1 for slotSecond. swapFormView
     * flips it. Because it is static, every instance of this page shares the same value.
     */
    private static int activeSlot;
    // Date label
    private TextView dateInfoText;
    /**
     * Scales the chart in cost mode and is shown in the price label. resetState, onPriceChanged
     * and refreshForm load it from DeviceState, rounded to three decimals.
     */
    private BigDecimal price;
    private int rangeIndex;
    /**
     * Holds the selected and displayed modes, the page index, the current and end times, and the
     * axis settings that showForm hands to each new FormView.
     */
    private FormState formState;
    /**
     * The shared power history store. This page writes the period, ranges and range count into it
     * and reads the loaded series back from it.
     */
    private ListStoreImpl meterData;

    private boolean spareFlag = false;
    private boolean reserveFlag = false;

    /**
     * The view is built on the application context. The host fragment is kept for its UI
     * controller, job chain, buttons and fragment manager.
     */
    public MeterHistoryPage(MainFragment parent) {
        super(parent.getActivity().getApplicationContext());
        host = parent;
        init();
    }

    /**
     * The order of the calls matters. resetState needs the formState that initFormState creates,
     * and inflateLayout shows the price that resetState has just loaded.
     */
    private void init() {
        initFormState();
        resetState();
        inflateLayout();
    }

    private void initFormState() {
        // A fresh FormState starts in day mode for both the selected and the displayed mode. Every
        // period end is taken from the values the history store already holds.
        this.formState = new FormState();
        this.meterData = DeviceState.getInstance().powerHistory;

        // Set initial form parameters
        formState.setDisplayMode(0);
        formState.setSelectedMode(0);
        formState.setLastDayTime(this.meterData.getLastDayTime());
        // The week, month and year ends come from getLastWeekTime, getLastMonthTime and
        // getLastYearTime.
        // applyDateRange writes them back through the matching setters.
        formState.setLastWeekTime(this.meterData.getLastWeekTime());
        formState.setLastMonthTime(this.meterData.getLastMonthTime());
        formState.setLastYearTime(this.meterData.getLastYearTime());
        // The current time starts at the stored day end, which is the date the label shows in day
        // mode.
        formState.setCurrentTime(this.meterData.getLastDayTime());
    }

    private boolean onTouchFormLayout(View view, MotionEvent event) {
        // A drag counts as a page turn once it reaches a fifth of the chart width. On a 1000-pixel
        // chart, lifting the finger 200 or more pixels from the start calls shiftPeriod; a shorter
        // drag snaps the chart back.
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                // The signed offset goes to shiftPeriod. A leftward drag is negative and moves
                // toward newer pages; a rightward drag is positive and moves toward older ones.
                if (Math.abs(touchOffset) >= (formView.getWidth() / 5)) {
                    shiftPeriod(touchOffset);
                } else {
                    snapBackForm();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                touchOffset = (int) (event.getX() - touchStartX);
                // Once past the threshold, the chart stops following the finger and stays where it
                // was last placed until the finger lifts.
                if (Math.abs(touchOffset) >= (formView.getWidth() / 5)) {
                    return true;
                }
                //move the formView view and caculate all it's x position.
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(formView.getWidth(), formView.getHeight(), touchOffset, 0);
                // Only the front slot moves. It keeps the chart's current size and is shifted
                // sideways by the drag distance.
                if (activeSlot == 0)
                    formLayout.updateViewLayout(slotFirst, params);
                else
                    formLayout.updateViewLayout(slotSecond, params);
                return true;
            }

        } else {
            // While a slide is running, the down event is declined, so no new drag starts until a
            // slide-end listener clears animating.
            if (animating) {
                return false;
            }
            // A new gesture records where it started and clears any offset left over from the
            // previous one.
            touchStartX = event.getX();
            touchOffset = 0;
            return true;
        }
        // Any other action, such as a cancel, is consumed without moving the chart.
        return true;
    }

    /**
     * The menu items only store the chosen mode, send the PowerConfig request and close the menu.
     * The displayed mode changes later, when refreshForm copies the selected mode into it.
     */
    private void onDayModeClicked(Dialog dialog, View v) {
        formState.setSelectedMode(0);
        persistMode();
        dialog.cancel();
    }

    /**
     * The week, month and year items below differ only in the mode number they store: 1, 2 and 3.
     */
    private void onWeekModeClicked(Dialog dialog, View v) {
        formState.setSelectedMode(1);
        persistMode();
        dialog.cancel();
    }

    private void onMonthModeClicked(Dialog dialog, View v) {
        formState.setSelectedMode(2);
        persistMode();
        dialog.cancel();
    }

    private void onYearModeClicked(Dialog dialog, View v) {
        formState.setSelectedMode(3);
        persistMode();
        dialog.cancel();
    }

    /**
     * Fallback data: a list holding exactly one page of 31 zeros, so page index 0 can always be
     * shown.
     */
    private ArrayList<ArrayList<Float>> emptyMeterList() {
        ArrayList<ArrayList<Float>> emptyList = new ArrayList<>();
        ArrayList<Float> emptyItem = new ArrayList<>();
        for (int i = 0; i < 31; ++i)
            emptyItem.add(0f);
        emptyList.add(emptyItem);
        return emptyList;
    }

    /**
     * Swaps the active slot, puts the new form view into it and slides it in.
     */
    private void swapFormView(FormView freshView, int direction) {
        // The new view becomes formView before the slide starts. Later drag thresholds and
        // snap-backs therefore use the incoming chart's size.
        formView = freshView;
        LinearLayout outgoing;
        LinearLayout incoming;
        // The slot that is not in front receives the new chart and activeSlot flips, so successive
        // calls alternate between the two layouts.
        if (activeSlot == 0) {
            outgoing = this.slotFirst;
            incoming = slotSecond;
            activeSlot = 1;
        } else {
            outgoing = slotSecond;
            incoming = slotFirst;
            activeSlot = 0;
        }
        // Clears whatever chart this slot held on its previous turn before the new one is added.
        incoming.removeAllViewsInLayout();
        incoming.addView(freshView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        // Removing and re-adding the incoming slot puts it last among formLayout's children, so it
        // draws above the outgoing slot. After the slide, the end listener removes the
        // second-to-last child when there are more than two. For example, base, slotSecond,
        // slotFirst becomes base, slotFirst.
        formLayout.removeView(incoming);
        formLayout.addView(incoming, params);
        // Direction 0 slides the new chart in from the right and 1 from the left. Any other value
        // adds the slot with no animation and leaves animating as it was.
        switch (direction) {
            case 0:
                slideInFromRight(outgoing, incoming);
                break;
            case 1:
                slideInFromLeft(outgoing, incoming);
                break;
        }
    }

    /**
     * Moves the active slot back to its resting position.
     */
    private void snapBackForm() {
        // Clearing animating here lets a new drag start at once after a drag that did not turn the
        // page.
        animating = false;
        touchOffset = 0;
        // The slot keeps the chart's size and goes back to x = 0.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(formView.getWidth(), formView.getHeight(), touchOffset, 0);
        if (activeSlot == 0)
            formLayout.updateViewLayout(slotFirst, params);
        else
            formLayout.updateViewLayout(slotSecond, params);
    }

    /**
     * Sends a new PowerConfig as message 55. refreshView and every mode button call this.
     */
    private void persistMode() {
        // The PowerConfig is passed on without any field being set. The get command built from it
        // goes out as job 55 with a last argument of 1, the same as the history request.
        PowerConfig config = new PowerConfig();
        String jsonStr = host.getUiController().buildGetCommand(config);
        host.getUiController().runJob(
                55,
                jsonStr, 1);
    }

    /**
     * Works on the selected mode: 0 day, 1 week, 2 month, 3 year. The range start comes from that
     * mode's stored end, or from a default window when none is stored. selectedTime is then saved
     * as the new end for that mode, and the range is published. Each mode writes its own pair:
     * setDayRange, setWeekRange, setMonthRange or setYearRange.
     */
    private void applyDateRange() {
        // The new window end is the device's system time from the job chain's device config, not
        // the phone clock.
        long selectedTime = ViewHelper.parseDateToMillis(
                host.getJobChain().getDeviceConfig().status.systemTime);
        int mode = formState.getSelectedMode();
        // The period is set first so that publishDateRange and getMeterList both pick this mode's
        // range and series.
        meterData.setPeriod(mode);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);

        int itemCount = 0;
        long anchorTime = 0;

        // The nested tests pick exactly one mode. A mode outside 0 to 3 sets no range, and the
        // count and anchor both stay at 0.
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    if (mode == 3) {
                        long existingEnd = formState.getLastYearTime();
                        // With a stored year end, the window starts in January of that stored
                        // year; the day of the month is left as stored. A stored end three years
                        // before the selected year gives a count of 4.
                        if (existingEnd > 0) {
                            int yearNow = cal.get(Calendar.YEAR);
                            cal.setTimeInMillis(existingEnd);
                            cal.set(Calendar.MONTH, Calendar.JANUARY);
                            anchorTime = cal.getTimeInMillis();
                            // This is the number of whole years between the stored end's year and
                            // the selected year, in either direction, plus the stored end's year.
                            itemCount = Math.abs(yearNow - cal.get(Calendar.YEAR)) + 1;
                        } else {
                            // With no stored year end, the window starts in January four years
                            // back and counts four items.
                            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 4);
                            cal.set(Calendar.MONTH, Calendar.JANUARY);
                            anchorTime = cal.getTimeInMillis();
                            itemCount = 4;
                        }

                        // The new end is written to both formState and meterData, so the next call
                        // anchors on it.
                        formState.setLastYearTime(selectedTime);
                        meterData.setLastYearTime(selectedTime);
                        meterData.setYearRange(anchorTime, selectedTime);
                    }
                } else {
                    long existingEnd = formState.getLastMonthTime();
                    // With a stored month end, the window starts on day 1 of that stored month.
                    if (existingEnd > 0) {
                        int monthNow = cal.get(Calendar.MONTH) + 1;
                        cal.setTimeInMillis(existingEnd);
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        anchorTime = cal.getTimeInMillis();
                        int monthPrev = cal.get(Calendar.MONTH) + 1;
                        itemCount = monthNow - monthPrev + 1;
                        // Both months are 1-based here and both are counted, so 5 and 3 give 3.
                        // When monthNow is the earlier one, the count wraps as
                        // monthNow + 13 - monthPrev, so 3 and 11 give 5.
                        if (itemCount < 1) {
                            itemCount = (monthNow + 13) - monthPrev;
                        }
                    } else {
                        // Setting MONTH to monthNow - 12 relies on the lenient default calendar
                        // rolling back into the previous year. The window therefore starts on day
                        // 1 of the same month a year earlier and counts twelve items.
                        int monthNow = cal.get(Calendar.MONTH);
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, monthNow - 12);
                        anchorTime = cal.getTimeInMillis();
                        itemCount = 12;
                    }

                    formState.setLastMonthTime(selectedTime);
                    meterData.setLastMonthTime(selectedTime);
                    meterData.setMonthRange(anchorTime, selectedTime);
                }
            } else {
                long existingEnd = formState.getLastWeekTime();
                // With a stored week end, the window starts on the Sunday of that stored week.
                // Without one, it starts on the Sunday twelve weeks before the selected week.
                if (existingEnd > 0) {
                    cal.setTimeInMillis(existingEnd);
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else {
                    int weekNow = cal.get(Calendar.WEEK_OF_YEAR);
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    cal.set(Calendar.WEEK_OF_YEAR, weekNow - 12);
                }
                anchorTime = cal.getTimeInMillis();

                formState.setLastWeekTime(selectedTime);
                meterData.setLastWeekTime(selectedTime);
                // The span is divided by one week in milliseconds and rounded up. A selected time
                // ten days after the anchor gives 10/7, about 1.43, so 2.
                itemCount = (int) Math.ceil((selectedTime - anchorTime) / 604800000f);
                meterData.setWeekRange(anchorTime, selectedTime);
            }
        } else {
            long existingEnd = formState.getLastDayTime();
            // With a stored day end, the window starts at hour 0 of that day. Without one, it
            // starts at hour 0 fifteen days before the selected time. Only the hour is cleared;
            // minutes and seconds keep the values of the time they came from.
            if (existingEnd > 0) {
                cal.setTimeInMillis(existingEnd);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                anchorTime = cal.getTimeInMillis();
            } else {
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - 15);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                anchorTime = cal.getTimeInMillis();
            }

            formState.setLastDayTime(selectedTime);
            meterData.setLastDayTime(selectedTime);
            // Days are counted the same way. An anchor at midnight and a selected time two and a
            // half days later give ceil(2.5) = 3.
            itemCount = (int) Math.ceil((selectedTime - anchorTime) / 86_400_000f);
            meterData.setDayRange(anchorTime, selectedTime);
        }

        // refreshForm later copies this end time into the current time shown on the date label.
        formState.setEndTime(selectedTime);
        formState.setRangeCount(itemCount);
        meterData.setRangeCount(itemCount);
        publishDateRange();
    }

    public static int getFormType() {
        return formType;
    }

    /**
     * Builds the default window that ends just before the period holding the current time, then
     * publishes it. Both rangeCounts are set to -1 rather than to a counted range. shiftPeriod
     * runs this on a worker thread when paging past the loaded data.
     */
    private void getMeterDataByCGI() {
        int mode = formState.getSelectedMode();
        meterData.setPeriod(mode);

        Calendar cal = Calendar.getInstance();
        // These windows are built from the time the chart currently shows, not from the device
        // system time that applyDateRange uses.
        cal.setTimeInMillis(formState.getCurrentTime());

        long endTime = 0;
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    if (mode == 3) {
                        // Year window: from January four years back to December of the previous
                        // year, with day and hour left as in the current time.
                        int yearNow = cal.get(Calendar.YEAR);

                        cal.set(Calendar.YEAR, yearNow - 1);
                        cal.set(Calendar.MONTH, Calendar.DECEMBER);
                        endTime = cal.getTimeInMillis();

                        cal.set(Calendar.YEAR, yearNow - 4);
                        cal.set(Calendar.MONTH, Calendar.JANUARY);
                        meterData.setYearRange(cal.getTimeInMillis(), endTime);
                    }
                } else {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // Stepping back one day from day 1 lands on the last day of the previous
                    // month, whatever that month's length.
                    cal.setTimeInMillis(cal.getTimeInMillis() - 86_400_000);
                    endTime = cal.getTimeInMillis();

                    // The window starts on day 1 eleven months before the month that ends it. If
                    // the current month is March, the window runs from 1 March a year earlier to
                    // the last day of February: twelve months.
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 11);
                    meterData.setMonthRange(cal.getTimeInMillis(), endTime);
                }
            } else {
                // Week window: from the Sunday twelve weeks before the current week to the
                // Saturday of the previous week.
                int weekNow = cal.get(Calendar.WEEK_OF_YEAR);

                cal.set(Calendar.WEEK_OF_YEAR, weekNow - 1);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                endTime = cal.getTimeInMillis();

                cal.set(Calendar.WEEK_OF_YEAR, weekNow - 12);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                meterData.setWeekRange(cal.getTimeInMillis(), endTime);
            }
        } else {
            // Day window: from hour 0 fifteen days back to hour 23 of the previous day. Day
            // numbers below 1 roll into the previous year because the calendar is lenient.
            int dayNow = cal.get(Calendar.DAY_OF_YEAR);

            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.DAY_OF_YEAR, dayNow - 1);
            endTime = cal.getTimeInMillis();

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.DAY_OF_YEAR, dayNow - 15);
            meterData.setDayRange(cal.getTimeInMillis(), endTime);
        }

        // This end time is what refreshForm copies into the current time once the fetched data is
        // drawn.
        formState.setEndTime(endTime);
        formState.setRangeCount(-1);
        meterData.setRangeCount(-1);
        publishDateRange();
    }

    /**
     * Picks the data list by meterData.getPeriod() and never returns null. A missing list falls
     * back to one page of 31 zeros.
     */
    private ArrayList<ArrayList<Float>> getMeterList() {
        ArrayList<ArrayList<Float>> dataList = null;
        if (meterData == null)
            return emptyMeterList();
        switch (meterData.getPeriod()) {
            case 1:
                dataList = meterData.getWeekSeries();
                break;
            case 2:
                dataList = meterData.getMonthSeries();
                break;
            case 3:
                dataList = meterData.getYearSeries();
                break;
            // Period 0, and any value other than 1, 2 or 3, falls through to the day series.
            default:
                dataList = meterData.getDaySeries();
                break;
        }
        if (dataList != null)
            return dataList;
        return emptyMeterList();
    }

    /**
     * Stores the price per kWh and sends it through the UI controller.
     *
     * @param minBrightness the new price as text.
     */
    private void setPrice(String minBrightness) {
        // new BigDecimal throws NumberFormatException, an IllegalArgumentException, for text that
        // is not a number. onDialogButtonClick catches it and keeps the dialog open.
        this.price = new BigDecimal(minBrightness);
        // The same value goes into DeviceState.unitPrice. resetState, refreshForm and
        // onPriceChanged read it back rounded to three decimals.
        DeviceState.getInstance().unitPrice = new BigDecimal(minBrightness);

        // The price goes out as a set command, job 13, with a last argument of 0. The mode and
        // history requests are get commands sent with 1.
        UnitPriceConfig unitConfig = new UnitPriceConfig();
        unitConfig.events.unitPrice = this.price.doubleValue();
        String jsonStr4 = host.getUiController().buildSetCommand(unitConfig);
        host.getUiController().runJob(
                13,
                jsonStr4, 0);
    }

    /**
     * Chooses unit and pattern by meterData.getPeriod(). 0 uses HOUR with yyyyMMddHH, 1 and 2 use
     * DAY with yyyyMMdd, and anything else uses MONTH with yyyyMM. When end is positive the date is
     * sent as "start-end", for example two eight-digit days joined by a dash; otherwise only the
     * start is sent.
     */
    private void publishDateRange() {
        // Send the current history date range through the UI controller
        PowerHistoryMessage message = new PowerHistoryMessage();
        String unit = "DAY";
        String pattern = "yyyyMMdd";
        long start = 0;
        long end = 0;

        int mode = meterData.getPeriod();
        long[] times;
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    unit = "MONTH";
                    pattern = "yyyyMM";
                    times = meterData.getYearRange();
                } else {
                    times = meterData.getMonthRange();
                }
            } else {
                times = meterData.getWeekRange();
            }
        } else {
            times = meterData.getDayRange();
            pattern = "yyyyMMddHH";
            unit = "HOUR";
        }
        // times[0] is the start, and a second element, when present, is the end. An end of 0 or
        // less sends only the start. For example, a day-mode range sends two ten-digit yyyyMMddHH
        // stamps joined by a dash.
        start = times[0];
        if (times.length > 1) {
            end = times[1];
        }

        message.events.historyUnit = unit;
        // A fixed Locale.ENGLISH keeps the formatted digits independent of the phone's locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        if (end > 0L) {
            message.events.historyDate = dateFormat.format(new Date(start)) + "-" + dateFormat.format(new Date(end));
        } else {
            message.events.historyDate = dateFormat.format(new Date(start));
        }
        // Sent as a get command under job 56.
        String jsonStr = host.getUiController().buildGetCommand(message);
        host.getUiController().runJob(
                56,
                jsonStr, 1);
    }

    /**
     * Returns early when the label was not found. Otherwise it spins and fades the label together
     * for 500 ms, and the new date text is written only when that animation ends.
     */
    private void animateDateInfo() {
        if (dateInfoText == null)
            return;
        AnimationSet anim = new AnimationSet(true);
        Animation rotation = new Rotate3dAnimation(
                0,
                -360,
                dateInfoText.getWidth(),
                dateInfoText.getHeight() / 2,
                false);

        Animation fade = new AlphaAnimation(1f, 0.5f);
        fade.setDuration(500);
        rotation.setDuration(500);
        anim.addAnimation(fade);
        anim.addAnimation(rotation);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Display mode 3 shows yyyy, 2 shows yyyy/MM, and 1 shows the Sunday-to-Saturday
                // span of the current week. Mode 0, and any other value, shows yyyy/MM/dd.
                int mode = formState.getDisplayMode();
                long value = formState.getCurrentTime();
                Date date = new Date(value);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                String displayStr;
                if (mode != 0) {
                    if (mode != 1) {
                        if (mode != 2) {
                            if (mode != 3) {
                                displayStr = new SimpleDateFormat("yyyy/MM/dd").format(date);
                            } else {
                                displayStr = new SimpleDateFormat("yyyy").format(date);
                            }
                        } else {
                            displayStr = new SimpleDateFormat("yyyy/MM").format(date);
                        }
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(value);
                        // The Saturday is formatted first and the Sunday of the same week second,
                        // so the label reads Sunday first, a dash, then the Saturday six days
                        // later.
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                        String endDate = sdf.format(new Date(calendar.getTimeInMillis()));
                        calendar.get(Calendar.WEEK_OF_YEAR);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        String startDate = sdf.format(new Date(calendar.getTimeInMillis()));

                        displayStr = startDate + "-" + endDate;
                    }
                } else {
                    displayStr = new SimpleDateFormat("yyyy/MM/dd").format(date);
                }

                dateInfoText.setText(displayStr);
            }
        });
        dateInfoText.startAnimation(anim);
        // A shorter 300 ms rotation runs on the cover view over the date label at the same time.
        rotation = new Rotate3dAnimation(0, -180, dateInfoText.getWidth(), dateInfoText.getHeight() / 2, false);
        rotation.setDuration(300);
        findViewById(R.id.sp_history_date_info_cover).startAnimation(rotation);
    }

    /**
     * A negative or zero direction moves to the previous page index and advances the shown time; a
     * positive direction moves to the next index and steps the time back. Page 0 is therefore the
     * newest loaded page.
     */
    private void shiftPeriod(int direction) {
        if (direction <= 0) {
            int nextPage = formState.getPageIndex() - 1;
            ArrayList<ArrayList<Float>> chartData = getMeterList();
            try {
                // From page 0, nextPage is -1, so the chart snaps back instead of moving past the
                // newest data.
                if (nextPage >= 0 && nextPage < chartData.size()) {
                    animating = true;
                    int mode = formState.getDisplayMode();
                    int formStyle;
                    // Week, month and year modes step the shown time by one calendar unit and draw
                    // with style 2. Day mode adds a fixed 24 hours and draws with style 1. The
                    // calendar is lenient, so December plus one month becomes January of the next
                    // year.
                    if (mode == 1 || mode == 2 || mode == 3) {
                        if (mode != 1) {
                            if (mode != 2) {
                                Calendar calendarReminding = Calendar.getInstance();
                                calendarReminding.setTimeInMillis(formState.getCurrentTime());

                                int year = calendarReminding.get(Calendar.YEAR);
                                calendarReminding.set(Calendar.YEAR, year + 1);
                                formState.setCurrentTime(calendarReminding.getTimeInMillis());
                                formStyle = 2;
                            } else {
                                Calendar calendarReminding = Calendar.getInstance();
                                calendarReminding.setTimeInMillis(formState.getCurrentTime());

                                int month = calendarReminding.get(Calendar.MONTH);
                                calendarReminding.set(Calendar.MONTH, month + 1);
                                formState.setCurrentTime(calendarReminding.getTimeInMillis());
                                formStyle = 2;
                            }
                        } else {
                            Calendar calendarReminding = Calendar.getInstance();
                            calendarReminding.setTimeInMillis(formState.getCurrentTime());
                            int week = calendarReminding.get(Calendar.WEEK_OF_YEAR);
                            calendarReminding.set(Calendar.WEEK_OF_YEAR, week + 1);
                            formState.setCurrentTime(calendarReminding.getTimeInMillis());
                            formStyle = 2;
                        }
                    } else {
                        long value = formState.getCurrentTime();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(value + DateUtils.DAY_IN_MILLIS);
                        formState.setCurrentTime(calendar.getTimeInMillis());
                        formStyle = 1;
                    }
                    // The page index is stored before showForm, which reads it from formState.
                    // Direction 0 slides the newer chart in from the right.
                    formState.setPageIndex(nextPage);
                    String str = formType == 0 ? "(kWh)" : "($)";
                    showForm(formState, chartData, price, str, formStyle, 0);
                    animateDateInfo();
                } else {
                    snapBackForm();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            int nextPage = formState.getPageIndex() + 1;

            ArrayList<ArrayList<Float>> chartData = getMeterList();

            // Moving to an older page that is already loaded slides the chart in from the left,
            // direction 1.
            if (nextPage >= 0 && nextPage < chartData.size()) {
                animating = true;
                int mode = formState.getDisplayMode();
                int formStyle = 2;
                if (mode == 1 || mode == 2 || mode == 3) {
                    if (mode != 1) {
                        if (mode != 2) {
                            Calendar calendarReminding = Calendar.getInstance();
                            calendarReminding.setTimeInMillis(formState.getCurrentTime());

                            int year = calendarReminding.get(Calendar.YEAR);
                            calendarReminding.set(Calendar.YEAR, year - 1);
                            formState.setCurrentTime(calendarReminding.getTimeInMillis());
                        } else {
                            Calendar calendarReminding = Calendar.getInstance();
                            calendarReminding.setTimeInMillis(formState.getCurrentTime());

                            int month = calendarReminding.get(Calendar.MONTH);
                            calendarReminding.set(Calendar.MONTH, month - 1);
                            formState.setCurrentTime(calendarReminding.getTimeInMillis());
                        }
                    } else {
                        Calendar calendarReminding = Calendar.getInstance();
                        calendarReminding.setTimeInMillis(formState.getCurrentTime());

                        int week = calendarReminding.get(Calendar.WEEK_OF_YEAR);
                        calendarReminding.set(Calendar.WEEK_OF_YEAR, week - 1);
                        formState.setCurrentTime(calendarReminding.getTimeInMillis());
                    }
                } else {
                    long reminding = formState.getCurrentTime();

                    Calendar calendarReminding = Calendar.getInstance();
                    calendarReminding.setTimeInMillis(reminding - DateUtils.DAY_IN_MILLIS);
                    reminding = calendarReminding.getTimeInMillis();
                    formState.setCurrentTime(reminding);

                    formStyle = 1;
                }
                formState.setPageIndex(nextPage);
                String str = formType == 0 ? "(kWh)" : "($)";
                showForm(formState, chartData, price, str, formStyle, 1);
                animateDateInfo();

            } else {
                // Past the last loaded page, fetchPending tells the next refreshForm call to move
                // one page older. getMeterDataByCGI then builds and sends the request on a new
                // thread rather than the calling one.
                fetchPending = true;
                new Thread() {
                    @Override
                    public void run() {
                        getMeterDataByCGI();
                    }
                }.start();
            }
        }
    }

    /**
     * Draw form in form view.
     *
     * @param formState   current form state
     * @param meterList   meter values, or null to draw without data
     * @param defPrice    price per kWh
     * @param unitStr     y axis unit label
     * @param formStyle   style passed to FormView.setFormStyle
     * @param shiftDirect slide direction of the new form view, 0 or 1
     */
    private void showForm(FormState formState, ArrayList<ArrayList<Float>> meterList, BigDecimal defPrice, String unitStr, int formStyle, int shiftDirect) {
        // Each call builds a new FormView. A non-null list must hold a page at formState's page
        // index, or get throws.
        FormView formView;
        //if meterList is null, paint without data.
        if (meterList == null) {
            formView = new FormView(getContext(), formState.getXRowCount(), formState.getYRowCount());
        } else {
            formView = new FormView(getContext(), meterList.get(formState.getPageIndex()), defPrice, formState.getXRowCount(), formState.getYRowCount());
        }

        formView.setYUnit(unitStr);
        formView.setXUnit(formState.getXUnit());
        formView.setXRowTextArray(formState.getXRowTextArray());
        formView.setFormStyle(formStyle);
        // Styling is finished before the swap, so the chart slides in fully set up.
        swapFormView(formView, shiftDirect);
    }

    private void updatePriceLabel(){
        // Writes the price as text; a price of 0.125 reads (1kWh=$0.125).
        TextView moneyText = (TextView) findViewById(R.id.sp_history_data_info_money);
        moneyText.setText("(1kWh=$"+ price+")");
    }

    /**
     * Inflates the page layout into this view and sets up the chart area. formType is reset to 0,
     * and because it is static this resets it for every instance. The touch listener relies on
     * formView, which the showForm call at the end sets.
     */
    public void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.sp_meter_usage_form_page, this, true);
        formType = 0;
        updatePriceLabel();

        dateInfoText = ((TextView) findViewById(R.id.sp_history_date_info));

        formLayout = (AbsoluteLayout) findViewById(R.id.sp_history_form_main_layout);
        formLayout.setOnTouchListener((v, event) -> onTouchFormLayout(v, event));

        formLayout.removeAllViews();

        FormState newFormState = formState;

        // The base chart is added first, directly to formLayout. Slide-end cleanup only removes
        // the second-to-last child when there are more than two, so this child at index 0 stays.
        FormView initialForm = new FormView(getContext(), 0, newFormState.getYRowCount(), true);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        formLayout.addView(initialForm, params);
        slotFirst = new LinearLayout(getContext());
        slotSecond = new LinearLayout(getContext());
        // Puts an empty chart into the first slot it swaps in, sliding in from the right.
        showForm(formState, null, this.price, formType == 0 ? "(kWh)" : "($)", 1, 0);
    }

    public void resetState() {
        // Returns to the first page and reloads the rounded price. Setting pendingInit makes the
        // next refreshForm fill the existing chart in place instead of sliding in a new one.
        this.formState.setPageIndex(0);
        pendingInit = true;
        this.price = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().unitPrice);
    }

    /**
     * Slides the old slot out to the right and the new slot in from the left, each over 700 ms.
     */
    public void slideInFromLeft(LinearLayout outgoing, LinearLayout incoming) {
        Animation outAnimation = new TranslateAnimation(0, getWidth(), 0, 0);
        outAnimation.setDuration(700);
        outAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the animation ends, the old slot is laid out one full width to the right,
                // off screen, and its chart is removed.
                int deltaX = getWidth();
                int siTop = outgoing.getTop();
                int siWidth = outgoing.getWidth();
                int siHeight = outgoing.getHeight();
                outgoing.clearAnimation();
                outgoing.layout(deltaX, siTop, deltaX + siWidth, siTop + siHeight);
                outgoing.removeAllViewsInLayout();
            }
        });
        Animation inAnimation = new TranslateAnimation(-getWidth(), 0, 0, 0);
        inAnimation.setDuration(700);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(inAnimation);
        set.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int siTop = incoming.getTop();
                int siWidth = incoming.getWidth();
                int siHeight = incoming.getHeight();
                incoming.clearAnimation();
                // The incoming slot is fixed at x = 0 and new drags are allowed again. The extra
                // child left by swapFormView is then removed.
                incoming.layout(0, siTop, 0 + siWidth, siTop + siHeight);
                animating = false;
                if (formLayout.getChildCount() > 2) {
                    formLayout.removeViewAt(formLayout.getChildCount() - 2);
                }
            }
        });
        outgoing.startAnimation(outAnimation);
        incoming.startAnimation(set);
    }

    /**
     * Set by shiftPeriod before it starts a background request, and cleared and acted on by
     * refreshForm.
     */
    private boolean fetchPending = false;

    /**
     * Returns to energy mode: it resets the static formType and the host's switch icon, and sets
     * the shared unit price to zero. The price field on this page keeps its value until it is next
     * loaded.
     */
    public void resetMode() {
        formType = 0;
        host.switchButton.setImageResource(R.drawable.sp_trans_1);
        DeviceState.getInstance().unitPrice = new BigDecimal(0);
    }

    /**
     * Mirror of slideInFromLeft. The old slot leaves to the left while the new one enters from the
     * right and fades from 10 to 100 percent opacity, all over 700 ms.
     */
    public void slideInFromRight(LinearLayout outgoing, LinearLayout incoming) {
        Animation outAnimation = new TranslateAnimation(0, -getWidth(), 0, 0);
        outAnimation.setDuration(700);
        outAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int deltaX = -getWidth();
                int siTop = outgoing.getTop();
                int siWidth = outgoing.getWidth();
                int siHeight = outgoing.getHeight();
                outgoing.clearAnimation();
                outgoing.layout(deltaX, siTop, deltaX + siWidth, siTop + siHeight);
                outgoing.removeAllViewsInLayout();
            }
        });
        // A positive start offset of one width puts the incoming slot off screen to the right
        // before it moves to x = 0.
        Animation inAnimation = new TranslateAnimation(getWidth(), 0, 0, 0);
        inAnimation.setDuration(700);
        Animation alphaAnimation = new AlphaAnimation(0.1F, 1.0F);
        final AnimationSet set = new AnimationSet(true);
        alphaAnimation.setDuration(700);
        set.addAnimation(inAnimation);
        set.addAnimation(alphaAnimation);

        set.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int siTop = incoming.getTop();
                int siWidth = incoming.getWidth();
                int siHeight = incoming.getHeight();
                incoming.clearAnimation();
                incoming.layout(0, siTop, 0 + siWidth, siTop + siHeight);
                // As in slideInFromLeft, this is the only place besides snapBackForm that clears
                // animating after a page turn.
                animating = false;
                if (formLayout.getChildCount() > 2) {
                    formLayout.removeViewAt(formLayout.getChildCount() - 2);
                }
            }
        });
        outgoing.startAnimation(outAnimation);
        incoming.startAnimation(set);
    }

    /**
     * Rebuilds and sends the window for the selected mode, based on the device's system time.
     */
    public void resetAndReload() {
        this.rangeIndex = 0;
        applyDateRange();
    }

    public void onPriceChanged() {
        // Reloads the rounded price and redraws the shown chart with that scale. The y unit label
        // follows the current formType.
        this.price = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().unitPrice);
        updatePriceLabel();
        if (formView != null) {
            formView.setYUnit(formType == 0 ? "(kWh)" : "($)");
            formView.setScale(this.price.floatValue());
            formView.reset();
        }
    }

    @Override
    public void onDialogButtonClick(String dialogid, Dialog dialog, int responseid) {
        // -1 and -2 are the positive and negative button ids from Android's DialogInterface.
        switch (responseid) {
            case -1:
                if (dialogid.equals("priceYesNo")) {
                    final EditText intpart = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
                    final EditText decimalpart = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price_decimal);
                    // The two fields are joined with a dot, so 1 and 125 give 1.125. If setPrice
                    // throws because the text is not a number, the dialog stays open with the
                    // entered values.
                    String result = intpart.getText().toString() + "." + decimalpart.getText().toString();
                    if (result != null) {
                        try {
                            setPrice(result);
                            dialog.cancel();
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
                break;
            case -2:
                // Cancelling the price dialog sets formType back to 0 and restores the energy icon
                // on modeButton. Any dialog is closed on cancel.
                if (dialogid.equals("priceYesNo")) {
                    setFormType(0);
                    modeButton.setImageResource(R.drawable.sp_trans_1);
                }
                dialog.cancel();
                break;
        }
    }

    @Override
    public void onEditButtonClick() {

    }

    @Override
    public void onLeftButtonClick() {
        // Sends two broadcast actions through ViewHelper, in this order.
        ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.edilife.smartplug.homeactivity.callback.action.orientation.portrait");
        ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    /**
     * Static, so it changes the unit for every instance of the page.
     */
    public static void setFormType(int formtype) {
        formType = formtype;
    }

    @Override
    public void onDialogShow(final String dialogid, final Dialog dialog) {
        if ((dialogid.equals("priceYesNo"))) {
            final EditText intpart = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
            final EditText decimalpart = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price_decimal);
            final AlertDialog thisDialog = (AlertDialog) dialog;
            // The OK button starts disabled. The watchers below enable it only once the entered
            // price is at least 0.001.
            thisDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // The current price is split at its decimal point, so 0.125 fills 0 and 125. A price
            // with no point fills only the integer field.
            String str = "" + price;
            String t1[] = str.split("\\.");
            if (t1.length > 1) {
                intpart.setText(t1[0]);
                decimalpart.setText(t1[1]);
            } else {
                intpart.setText("" + price);
            }
            decimalpart.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        String value = decimalpart.getText().toString();
                        // at most three decimal digits
                        if (s.length() > 3) {
                            StringBuffer buffer = new StringBuffer(value);
                            // Deleting the character at index 3 drops the fourth character, so
                            // typing 4 after 125 leaves 125. Calling setText runs this watcher
                            // again with the shortened text.
                            buffer.deleteCharAt(3);
                            String cutString = buffer.toString();
                            decimalpart.setText(cutString);
                            decimalpart.setSelection(decimalpart.getText().length());
                        }
                        validatePrice();
                    } else {
                        // An emptied decimal field is refilled with 0 and the cursor is placed
                        // after it.
                        decimalpart.setText("0");
                        decimalpart.setSelection(1);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                private void validatePrice() {
                    try {
                        String v1 = intpart.getText().toString();
                        String v2 = decimalpart.getText().toString();
                        float value1 = Float.parseFloat(v1);
                        float value2 = Float.parseFloat(v2);
                        // The decimal field is read as thousandths, so integer 1 and decimal 125
                        // give 1 + 125/1000 = 1.125.
                        float value = value1 + value2 / 1000;
                        Log.e("yoyo", "check decimal value = " + value);
                        if (value >= 0.001) {
                            thisDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            thisDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                        // Above 10000, the fields are reset to 10000 and 0, and a dialog reports
                        // the limit.
                        if (value > 10000) {
                            decimalpart.setText("0");
                            intpart.setText("10000");
                            decimalpart.setSelection(decimalpart.getText().length());
                            intpart.setSelection(intpart.getText().length());
                            DialogFactory.showStringDialog(null,
                                    R.string.dialog_setup_failed_title,
                                    host.getResources().getString(R.string.sp_value_over_max) +" : 10000",
                                    host.getFragmentManager());
                        }
                    } catch (NumberFormatException | NullPointerException e) {
                        // A field that fails to parse disables the OK button.
                        thisDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            });

            intpart.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The integer field is checked the same way, with the same 0.001 minimum and
                    // the same 10000 cap.
                    if (charSequence.length() > 0) {
                        try {
                            String v1 = intpart.getText().toString();
                            String v2 = decimalpart.getText().toString();
                            float value1 = Float.parseFloat(v1);
                            float value2 = Float.parseFloat(v2);
                            float value = value1 + value2 / 1000;
                            Log.e("yoyo", "check value = " + value);
                            if (value >= 0.001) {
                                thisDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            } else {
                                thisDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }
                            if (value > 10000) {
                                intpart.setText("");
                                decimalpart.setText("0");
                                intpart.setText("10000");
                                decimalpart.setSelection(decimalpart.getText().length());
                                intpart.setSelection(intpart.getText().length());
                                DialogFactory.showStringDialog(null,
                                        R.string.dialog_setup_failed_title,
                                        host.getResources().getString(R.string.sp_value_over_max) +" : 10000",
                                        host.getFragmentManager());
                            }
                        } catch (NumberFormatException | NullPointerException e) {
                            thisDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    } else {
                        // An emptied integer field becomes 0, with the cursor after it.
                        intpart.setText("0");
                        intpart.setSelection(1);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else if (dialogid.equals("menu")) {
            // The menu shows the number of days in the current month, for example 30, and the
            // current year. It then wires the four mode items.
            Calendar cal = Calendar.getInstance();
            int targetyear = cal.get(Calendar.YEAR);
            int targetMonth = cal.get(Calendar.MONTH);
            cal.set(Calendar.MONTH, targetMonth);
            int targetDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            ((TextView) dialog.findViewById(R.id.sp_history_menu_month_txt)).setText(String.valueOf(targetDayOfMonth));
            ((TextView) dialog.findViewById(R.id.sp_history_menu_year_txt)).setText(String.valueOf(targetyear));
            dialog.findViewById(R.id.sp_history_menu_day_mode).setOnClickListener(v -> onDayModeClicked(dialog, v));
            dialog.findViewById(R.id.sp_history_menu_week_mode).setOnClickListener(v -> onWeekModeClicked(dialog, v));
            dialog.findViewById(R.id.sp_history_menu_month_mode).setOnClickListener(v -> onMonthModeClicked(dialog, v));
            dialog.findViewById(R.id.sp_history_menu_year_mode).setOnClickListener(v -> onYearModeClicked(dialog, v));
        }
    }

    @Override
    public void onRightButtonClick() {
        // Opens the mode menu just below the host's right button, sized from the screen's pixel
        // width and height.
        DisplayMetrics dm = DensityUtils.getDisplayMetrics(host.getActivity().getWindowManager());
        DialogFactory.showMenu(this, R.layout.sp_own_dialog_meter_form_menu, 1, host.rightButton.getBottom(), dm.widthPixels, dm.heightPixels, host.getFragmentManager());
    }

    @Override
    public void refreshView() {
        // Resets the page, price and pendingInit before asking for the power config again.
        resetState();
        persistMode();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setBtnStyle(int state) {
        // Shows the switch and right buttons and hides the edit button, keeping its current image.
        host.switchButton.setVisibility(VISIBLE);
        ViewHelper.updateButtonState(host.rightButton, R.drawable.sp_show_more, VISIBLE, state);
        ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), GONE, state);
    }


    @Override
    public void setTitle() {
        // Fades the host title out to an empty string.
        ViewHelper.fadeOutAndSetString(host.titleText, "");
    }

    public void refreshForm() {
        BigDecimal priceNum = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().unitPrice);
        // A zero or negative price from DeviceState leaves the current price and label unchanged.
        if (priceNum.floatValue() > 0.0f) {
            this.price = priceNum;
            updatePriceLabel();
        }
        this.rangeIndex = 0;

        ArrayList<ArrayList<Float>> meterList = getMeterList();
        // There are three cases. A pending first draw fills the existing chart in place; a pending
        // request from shiftPeriod moves one page older; otherwise the chart restarts at page 0.
        if (pendingInit && formView != null && meterList != null) {
            // If the list is shorter than the page index, nothing changes and pendingInit stays
            // set for the next call.
            if ((meterList.size() - 1) < formState.getPageIndex())
                return;
            pendingInit = false;
            // Only here, and in the branches below, do the display mode and shown time catch up
            // with the selected mode and window end, so the date label matches the drawn data.
            formState.setDisplayMode(formState.getSelectedMode());
            formState.setCurrentTime(formState.getEndTime());
            formView.setDataList(meterList.get(formState.getPageIndex()));
            formView.reset();
            animateDateInfo();
        } else if (fetchPending) {
            fetchPending = false;
            // The next page index, one step older than the current one.
            int day = formState.getPageIndex() + 1;
            if (day >= 0 && day < meterList.size()) {
                animating = true;
                formState.setDisplayMode(formState.getSelectedMode());
                formState.setCurrentTime(formState.getEndTime());
                formState.setPageIndex(day);
                int formStyle;
                // Day mode draws with style 1 and the other modes with style 2, as in shiftPeriod.
                if (formState.getDisplayMode() == 0) {
                    formStyle = 1;
                } else {
                    formStyle = 2;
                }
                String str = formType == 0 ? "(kWh)" : "($)";
                showForm(formState, meterList, this.price, str, formStyle, 1);
                animateDateInfo();
            } else {
                // When the list has no page at that index, a failure dialog is shown and the chart
                // stays where it was.
                DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title,
                        R.string.sp_failed_get_data, host.getFragmentManager());
            }
        } else {
            // An empty list leaves the chart untouched.
            if (meterList.size() < 1) {
                return;
            }
            formState.setPageIndex(0);
            formState.setCurrentTime(formState.getEndTime());
            formState.setDisplayMode(formState.getSelectedMode());
            int formStyle;
            if (formState.getDisplayMode() == 0) {
                formStyle = 1;
            } else {
                formStyle = 2;
            }
            String str = formType == 0 ? "(kWh)" : "($)";
            // The restarted chart slides in from the left, direction 1.
            showForm(formState, meterList, this.price, str, formStyle, 1);
            animateDateInfo();
        }
    }

    public void onModeToggle(View src) {
        // formType alternates between 0 and 1: (0 + 1) % 2 = 1, and (1 + 1) % 2 = 0.
        formType = (formType + 1) % 2;
        // onDialogButtonClick uses modeButton when the price dialog is cancelled, so it has to be
        // set here first.
        modeButton = (ImageButton) src;
        if (formType == 1) {
            modeButton.setImageResource(R.drawable.sp_trans_2);
            // Cost mode without a positive price asks for one first, and the chart is not rescaled
            // on that path.
            if (price.floatValue() <= 0) {
                DialogFactory.showLayoutDialog(this,
                        R.string.settings_power_price,
                        R.string.m_ok,
                        R.string.cancel,
                        R.layout.sp_own_dialog_input_usage_price,
                        "priceYesNo",
                        host.getFragmentManager());
            } else {
                if (formView != null) {
                    formView.setYUnit(formType == 0 ? "(kWh)" : "($)");
                    formView.setScale(price.floatValue());
                    formView.reset();
                }
            }
        } else {
            // Back in energy mode, only the unit label changes and the chart is redrawn; no scale
            // is set on this path.
            modeButton.setImageResource(R.drawable.sp_trans_1);
            if (formView != null) {
                formView.setYUnit(formType == 0 ? "(kWh)" : "($)");
                formView.reset();
            }
        }
    }
}
