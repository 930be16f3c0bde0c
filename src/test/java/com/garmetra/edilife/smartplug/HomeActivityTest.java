/*
 * Drives the smart plug's home screen and the pages reached from it under Robolectric, then checks
 * both what the pages show and the values the simulated plug ends up holding, read through
 * PlugPages.device and ShadowLifeManager. Each test gets its own PlugPages in p, closed in
 * tearDown. The tests that use the second plug model close p first and build their own. Flows move
 * forward with open() on a button and return with back() on a save or back button. Between steps
 * they use timed runs or condition waits, because plug replies arrive asynchronously. Local
 * storage is read through DatabaseManager to confirm that page edits reach the database as well as
 * the plug.
 */
package com.garmetra.edilife.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.common.epns.EPNSClsTest;
import com.garmetra.edilife.smartplug.page.MeterHistoryPage;
import com.garmetra.edilife.smartplug.page.MeterInfoPage;
import com.garmetra.edilife.smartplug.page.MeterPage;
import com.garmetra.edilife.smartplug.page.PlugSettingsPage;
import com.garmetra.edilife.smartplug.page.PlugUsageAlarm;
import com.garmetra.edilife.smartplug.page.ScheduleSettingPage;
import com.garmetra.edilife.smartplug.page.ScheduleSettingsDetailPage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.cgi.ScheduleUtils;
import app.cgi.ViewHelper;
import app.device.store.DeviceInfo;
import app.state.DeviceState;
import app.state.ListStoreImpl;
import stubs.push.PushServer;
import stubs.sdk.ShadowLifeManager;

/**
 * The plug's pages opened from smartplug.HomeActivity the way MainActivity opens it, on the
 * stand-in plug SP-2101W.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * JUnit builds a new test-class instance for each test method, so every test starts from
     * freshly opened pages, and tearDown closes them even when an assertion fails.
     */
    private final PlugPages p = new PlugPages();

    @After
    public void tearDown() {
        p.close();
    }

    /**
     * Adds the floats of one series into a double, widening each value, so the total can be
     * compared with the plug's reported energy within the tolerances used below; an empty list
     * gives 0.
     */
    private static double sum(ArrayList<Float> values) {
        double s = 0;
        for (float v : values) s += v;
        return s;
    }

    @Test
    public void switchTurnsThePlugOffAndOnAndTheMeterShowsItsLoad() {
        // The wait ends only once the meter shows the lamp's 42.6 W, so the current reading
        // checked next comes from the same live update.
        PlugPages.until(() -> p.text(R.id.sp_home_info_txt_w).equals("42.6"));
        assertEquals("0.2", p.text(R.id.sp_home_info_txt_a));

        // Waiting for 0.0 W on the page before reading the device value makes sure the plug has
        // taken the switch command.
        p.page().findViewById(R.id.sp_home_power_switch).performClick();
        PlugPages.until(() -> p.text(R.id.sp_home_info_txt_w).equals("0.0"));
        assertEquals("0", PlugPages.device("status.power.switch"));

        p.page().findViewById(R.id.sp_home_power_switch).performClick();
        PlugPages.until(() -> p.text(R.id.sp_home_info_txt_w).equals("42.6"));
        assertEquals("1", PlugPages.device("status.power.switch"));
    }

    @Test
    public void meterInfoShowsTheEnergyOfTodayWeekAndMonthAndItsCost() {
        // A one-second run before opening gives the home page time to get its first readings.
        PlugPages.run(1000);
        assertTrue(p.open(p.page().findViewById(R.id.sp_home_info_button)) instanceof MeterInfoPage);
        assertEquals("42.6", p.text(R.id.sp_info_power_info));
        // The energy texts carry a space plus the kWh unit string; stripping that exact suffix
        // leaves a number Double.parseDouble accepts, so a changed unit format fails here first.
        String kwh = " " + p.controller.get().getString(R.string.sp_kwh);
        double day = Double.parseDouble(p.text(R.id.sp_info_plug_today_power).replace(kwh, ""));
        double week = Double.parseDouble(p.text(R.id.sp_info_plug_week_power).replace(kwh, ""));
        double month = Double.parseDouble(p.text(R.id.sp_info_plug_month_power).replace(kwh, ""));
        // Week and month include today, so each must be at least the day's figure, and a zero day
        // would mean no readings arrived.
        assertTrue(day > 0 && week >= day && month >= day);
        // the cost is the month's energy as the plug sent it (not as shown, rounded) at the plug's unit price
        assertEquals("0.32", PlugPages.device("events.power.budget.unitprice"));
        // monthEnergy is the unrounded BigDecimal kept in DeviceState, used instead of the
        // displayed text so on-screen rounding cannot skew the expected cost.
        BigDecimal given = DeviceState.getInstance().monthEnergy;
        assertEquals(month, given.doubleValue(), 0.001);
        // Expected text is the money prefix plus the product rounded half-up to three places and
        // turned into a double, which drops trailing zeros: 1.5 kWh times 0.32 gives 0.480, shown
        // as 0.48.
        assertEquals(p.controller.get().getString(R.string.money) + given.multiply(new BigDecimal("0.32")).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue(),
                p.text(R.id.sp_info_plug_month_money));
    }

    @Test
    public void usageTurnsToLandscapeHistoryByHourDayAndMonth() {
        PlugPages.run(1000);
        p.page().findViewById(R.id.sp_home_usage_button).performClick();
        PlugPages.run(300);
        // Copies the running configuration so only the orientation differs; configurationChange
        // then delivers it to the activity as a rotation would.
        Configuration landscape = new Configuration(p.controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        View meter = p.page();
        p.controller.configurationChange(landscape);
        // The meter view is captured first, so the wait ends only when a different page has
        // replaced it.
        PlugPages.until(() -> p.page() != meter);
        assertTrue(p.page() instanceof MeterHistoryPage);
        // The in-animation callbacks are called by hand here, as after every page change the test
        // reaches by waiting rather than through open().
        p.fragment.onInAnimationStart();
        p.fragment.onInAnimationEnd();
        ListStoreImpl history = DeviceState.getInstance().powerHistory;
        PlugPages.until(() -> history.getDaySeries().size() > 0);
        // today's hours add up to the day's energy the plug reports
        assertEquals(DeviceState.getInstance().dayEnergy.doubleValue(), sum(history.getDaySeries().get(0)), 0.01);
        // a swipe to the right slides in the day before, and the chart then takes the next press
        View chart = p.page().findViewById(R.id.sp_history_form_main_layout);
        // One timestamp serves the whole gesture; the move ends at 10 plus half the chart's width,
        // so the finger travels more than half the chart to the right, e.g. from 10 to 310 on a
        // 600 px wide chart.
        long t = SystemClock.uptimeMillis();
        float x = 10 + chart.getWidth() / 2f;
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
        PlugPages.run(1000);
        // After the slide settles the chart must report a fresh ACTION_DOWN as handled.
        assertTrue(chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // The right button opens a menu dialog whose mode rows switch the chart to months and then
        // to years.
        p.fragment.rightButton.performClick();
        PlugPages.run(300);
        PlugPages.dialog().findViewById(R.id.sp_history_menu_month_mode).performClick();
        PlugPages.until(() -> history.getMonthSeries().size() > 0);
        // A month sums many more values than a day, so the tolerance is wider than the 0.01 used
        // for the day.
        assertEquals(DeviceState.getInstance().monthEnergy.doubleValue(), sum(history.getMonthSeries().get(0)), 0.05);

        p.fragment.rightButton.performClick();
        PlugPages.run(300);
        PlugPages.dialog().findViewById(R.id.sp_history_menu_year_mode).performClick();
        PlugPages.until(() -> history.getYearSeries().size() > 0);
        // Series index 1 of the year view must hold twelve values.
        assertEquals(12, history.getYearSeries().get(1).size());
    }

    /**
     * Lets the home page settle for a second, then opens the page behind the fragment's right
     * button and returns it.
     */
    private View settings() {
        PlugPages.run(1000);
        return p.open(p.fragment.rightButton);
    }

    /**
     * The id must name an EditText inside the given view; any other view type throws
     * ClassCastException.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Expects the latest dialog to be the TimePickerDialog opened by the caller's previous click;
     * the run before lets it show, the run after lets the positive button's result reach the page.
     */
    private static void pickTime(int hour, int minute) {
        PlugPages.run(300);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlugPages.run(300);
    }

    @Test
    public void nameAndPasswordChangeOnThePlugAndInTheDatabase() {
        View page = settings();
        assertTrue(page instanceof PlugSettingsPage);
        page.findViewById(R.id.sp_plug_settings_name).performClick();
        PlugPages.run(300);
        type(PlugPages.dialog().getWindow().getDecorView(), R.id.sp_own_dialog_change_name_new_name, "Hall Lamp");
        PlugPages.press(DialogInterface.BUTTON_POSITIVE);
        // Waiting on the database row, then checking the plug and the page, confirms all three
        // took the new name.
        PlugPages.until(() -> "Hall Lamp".equals(stored().name));
        assertEquals("Hall Lamp", PlugPages.device("basic.name"));
        assertEquals("Hall Lamp", p.text(R.id.sp_plug_settings_name));

        page.findViewById(R.id.sp_plug_settings_password).performClick();
        PlugPages.run(300);
        View dialog = PlugPages.dialog().getWindow().getDecorView();
        // The new and confirm fields get the same text so the dialog accepts the change.
        type(dialog, R.id.plug_settings_new_password, "lamp-2024");
        type(dialog, R.id.plug_settings_cnew_password, "lamp-2024");
        PlugPages.press(DialogInterface.BUTTON_POSITIVE);
        PlugPages.until(() -> "lamp-2024".equals(stored().password));
        assertEquals("lamp-2024", PlugPages.device("password"));
        // the fragment reconnects and logs in with the new password
        PlugPages.until(() -> !ShadowLifeManager.isConnected(PlugPages.PLUG));
        PlugPages.until(() -> ShadowLifeManager.isConnected(PlugPages.PLUG) && p.fragment.waitingPage.getVisibility() != View.VISIBLE);
    }

    private static DeviceInfo stored() {
        // The first device row of the local database; with no rows, get(0) throws.
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDevices().get(0);
    }

    @Test
    public void scheduleIsAddedEditedEnabledAndDeletedOnThePlug() {
        PlugPages.run(1000);
        // Opening the schedule from home lands on one day's page, and its dayIndex picks the plug
        // keys below.
        ScheduleSettingPage today = (ScheduleSettingPage) p.open(p.page().findViewById(R.id.sp_home_schedule_button));
        // dayIndex % 7 folds the index onto the seven per-day keys; a dayIndex of 9 gives
        // feature.schedule.2.rules.list.
        String rules = "feature.schedule." + today.dayIndex % 7 + ".rules.list";
        String enabled = "feature.schedule." + today.dayIndex % 7 + ".state.switch";
        ListView list = today.findViewById(R.id.sp_schedule_setting_schedule_list_content);

        p.open(today.findViewById(R.id.sp_schedule_setting_add_schedule));
        p.page().findViewById(R.id.sp_schedule_setting_detail_start_time).performClick();
        pickTime(8, 0);
        p.page().findViewById(R.id.sp_schedule_setting_detail_end_time).performClick();
        pickTime(9, 30);
        // Saving with the right button must return to the same day page, and the rule must by then
        // be on the plug.
        assertSame(today, p.back(p.fragment.rightButton));
        String added = PlugPages.device(rules);
        // Adding one rule leaves a five-character list on the plug and also switches the day's
        // schedule on.
        assertEquals(5, added.length());
        assertEquals("1", PlugPages.device(enabled));
        // read back from the plug
        p.fragment.rightButton.performClick();
        PlugPages.until(() -> p.fragment.waitingPage.getVisibility() != View.VISIBLE);
        // After the refresh the list holds exactly the one rule read back, and its row ends with
        // the 09:30 picked above.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_schedule_end)).getText().toString().endsWith("09:30"));

        // Edit mode comes first; a touch down at (1,1) on the row's settings area then opens the
        // detail page.
        p.fragment.editButton.performClick();
        PlugPages.run(500);
        long t = SystemClock.uptimeMillis();
        View row = list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_schedule_settings);
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        PlugPages.until(() -> p.page() instanceof ScheduleSettingsDetailPage);
        p.fragment.onInAnimationStart();
        p.fragment.onInAnimationEnd();
        // an edit the plug does not take puts the rule's times back
        ShadowLifeManager.setOnline(PlugPages.PLUG, false);
        p.page().findViewById(R.id.sp_schedule_setting_detail_end_time).performClick();
        pickTime(11, 0);
        p.fragment.rightButton.performClick();
        // the fragment retries the job on its reconnects, 5 s apart, before it gives up
        for (long end = System.currentTimeMillis() + 60000; !(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end; ) PlugPages.run(500);
        // The day's stored list, formatted again, must equal the string the plug held before the
        // failed edit.
        assertEquals(added, ScheduleUtils.formatEntries(ScheduleUtils.getList(today.dayIndex)));
        ShadowLifeManager.setOnline(PlugPages.PLUG, true);
        p.page().findViewById(R.id.sp_schedule_setting_detail_end_time).performClick();
        pickTime(10, 0);
        p.back(p.fragment.rightButton);
        // Only the end time changed, so the first two characters stay while the whole rule string
        // differs.
        assertEquals(added.substring(0, 2), PlugPages.device(rules).substring(0, 2));
        assertNotEquals(added, PlugPages.device(rules));
        // the row's own switch turns its rule off on the plug
        String edited = PlugPages.device(rules);
        list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_schedule_onoff).performClick();
        PlugPages.until(() -> !edited.equals(PlugPages.device(rules)));
        // a new end time for the switched-off rule leaves it off
        p.fragment.editButton.performClick();
        PlugPages.run(500);
        t = SystemClock.uptimeMillis();
        list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_schedule_settings).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        PlugPages.until(() -> p.page() instanceof ScheduleSettingsDetailPage);
        p.fragment.onInAnimationStart();
        p.fragment.onInAnimationEnd();
        p.page().findViewById(R.id.sp_schedule_setting_detail_end_time).performClick();
        pickTime(10, 30);
        p.back(p.fragment.rightButton);
        // The first four characters must differ from the rule before the switch, and the trailing
        // 0 must survive the new end time.
        assertNotEquals(edited.substring(0, 4), PlugPages.device(rules).substring(0, 4));
        assertTrue(PlugPages.device(rules).endsWith("0"));

        // The table switch turns the whole day off and on again on the plug; each wait checks one
        // direction.
        today.findViewById(R.id.sp_schedule_setting_schedule_table_switch).performClick();
        PlugPages.until(() -> "0".equals(PlugPages.device(enabled)));
        today.findViewById(R.id.sp_schedule_setting_schedule_table_switch).performClick();
        PlugPages.until(() -> "1".equals(PlugPages.device(enabled)));

        p.fragment.editButton.performClick();
        PlugPages.run(500);
        // In edit mode the row's delete control removes the only rule, which empties both the
        // plug's list and the adapter.
        list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule).performClick();
        PlugPages.until(() -> "".equals(PlugPages.device(rules)));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void daylightSavingAndTimeZoneAreSetOnThePlug() {
        settings();
        View advanced = p.open(p.page().findViewById(R.id.sp_plug_settings_advance));
        // The advanced page loads behind the waiting overlay, so the date and time page is opened
        // only after it hides.
        PlugPages.until(() -> p.fragment.waitingPage.getVisibility() != View.VISIBLE);
        View dateTime = p.open(advanced.findViewById(R.id.sp_advance_date_time));
        assertEquals("Central European", p.text(R.id.sp_advance_system_location));

        dateTime.findViewById(R.id.sp_advance_daylight_switch).performClick();
        // The plug's daylight flag must reach 0, and the switch must be enabled again once the
        // reply is in.
        PlugPages.until(() -> "0".equals(PlugPages.device("datetime.daylight.enable")));
        PlugPages.until(() -> dateTime.findViewById(R.id.sp_advance_daylight_switch).isEnabled());

        // The timezone page's first child is its list; getView builds row 3 directly, and that
        // row's background view takes the click.
        ListView zones = (ListView) ((ViewGroup) p.open(dateTime.findViewById(R.id.sp_advance_timezone))).getChildAt(0);
        zones.getAdapter().getView(3, null, zones).findViewById(R.id.sp_timezone_list_timezone_txt_bg).performClick();
        assertSame(dateTime, p.back(p.fragment.rightButton));
        // Row 3 of the list lines up with entry 3 of both resource arrays: the plug stores the
        // offset number as text and the city name, and the page shows the name.
        String[] names = p.controller.get().getResources().getStringArray(R.array.m_timezonelist_name);
        int[] numbers = p.controller.get().getResources().getIntArray(R.array.m_timezonelist_number);
        assertEquals(String.valueOf(numbers[3]), PlugPages.device("datetime.tzminute"));
        assertEquals(names[3], PlugPages.device("datetime.tzcity"));
        assertEquals(names[3], p.text(R.id.sp_advance_system_location));

        // the sync sends the phone's afternoon hour in 24-hour form: the phone is put at 15:xx
        TimeZone phone = TimeZone.getDefault();
        // Picks an offset that puts the phone at hour 15: for utcHour 0, (27 - 0) % 24 - 12 is -9
        // and GMT-09:00 reads 15; for utcHour 10 it is +5; every hour maps into -12..+11.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // %+03d writes the sign and two digits, such as GMT-09:00; if the hour rolls over before
        // the sync, the plug gets 16, still at least 12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (27 - utcHour) % 24 - 12)));
        try {
            dateTime.findViewById(R.id.sp_advance_sync_time).performClick();
            // The null check comes first so parseInt never sees a missing value, and finally
            // restores the phone's zone whatever happens.
            PlugPages.until(() -> PlugPages.device("datetime.hour") != null && Integer.parseInt(PlugPages.device("datetime.hour")) >= 12);
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    /** The SP-2110W opened, its settings, advanced and date/time pages in turn. */
    private static PlugPages bedroomDateTime(boolean reset) {
        // Opens the second plug model; reset is the first constructor argument, true on the first
        // opening and false on the reopening.
        PlugPages b = new PlugPages(reset, PlugPages.BEDROOM, "Bedroom Plug", "plug2110", "SP-2110W", "127.0.0.16");
        PlugPages.run(1000);
        View advanced = b.open(b.open(b.fragment.rightButton).findViewById(R.id.sp_plug_settings_advance));
        // The advanced page must finish loading before its date and time entry is opened.
        PlugPages.until(() -> b.fragment.waitingPage.getVisibility() != View.VISIBLE);
        b.open(advanced.findViewById(R.id.sp_advance_date_time));
        return b;
    }

    @Test
    public void nightLightIsSwitchedOnAndColouredThenReadBackAfterReopening() {
        // The default plug's pages are closed before the other model's pages are opened.
        p.close();
        PlugPages b = bedroomDateTime(true);
        // The colour row stays hidden while the night light is off.
        assertEquals(View.GONE, b.page().findViewById(R.id.sp_advance_nightlight_color_layout).getVisibility());
        b.page().findViewById(R.id.sp_advance_nightlight_switch).performClick();
        PlugPages.until(() -> "1".equals(ShadowLifeManager.deviceValue(PlugPages.BEDROOM, "feature.nightlight.enable")));
        b.page().findViewById(R.id.sp_advance_nightlight_blue).performClick();
        PlugPages.until(() -> "b".equals(ShadowLifeManager.deviceValue(PlugPages.BEDROOM, "feature.nightlight.color")));
        // Closed before reopening, so the second look has to show what the plug now holds.
        b.close();

        PlugPages again = bedroomDateTime(false);
        assertEquals(View.VISIBLE, again.page().findViewById(R.id.sp_advance_nightlight_color_layout).getVisibility());
        // The chosen swatch's background must be a ColorDrawable in the blue resource colour.
        assertEquals(again.controller.get().getColor(R.color.color_blue),
                ((ColorDrawable) again.page().findViewById(R.id.sp_advance_nightlight_blue).getBackground()).getColor());
        again.close();
    }

    @Test
    public void scheduleOfTheSp2110wIsReadBackThroughItsFeatureSection() {
        p.close();
        PlugPages b = new PlugPages(true, PlugPages.BEDROOM, "Bedroom Plug", "plug2110", "SP-2110W", "127.0.0.16");
        PlugPages.run(1000);
        ScheduleSettingPage today = (ScheduleSettingPage) b.open(b.page().findViewById(R.id.sp_home_schedule_button));
        b.open(today.findViewById(R.id.sp_schedule_setting_add_schedule));
        b.page().findViewById(R.id.sp_schedule_setting_detail_start_time).performClick();
        pickTime(20, 0);
        b.page().findViewById(R.id.sp_schedule_setting_detail_end_time).performClick();
        pickTime(23, 0);
        b.back(b.fragment.rightButton);
        // the refresh asks the plug for its whole feature section (FeatureWrapper)
        b.fragment.rightButton.performClick();
        PlugPages.until(() -> b.fragment.waitingPage.getVisibility() != View.VISIBLE);
        // The refresh must bring back exactly the one rule, ending at 23:00.
        ListView list = today.findViewById(R.id.sp_schedule_setting_schedule_list_content);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_schedule_end)).getText().toString().endsWith("23:00"));
        b.close();
    }

    @Test
    public void unitPriceIsSetFromTheBudgetPage() {
        settings();
        View budget = p.open(p.page().findViewById(R.id.sp_plug_settings_budget));
        // The button shows the plug's 0.32 with three decimals.
        PlugPages.until(() -> p.text(R.id.sp_budget_price_setting_btn).equals("0.320"));
        budget.findViewById(R.id.sp_budget_price_setting_btn).performClick();
        PlugPages.run(300);
        View dialog = PlugPages.dialog().getWindow().getDecorView();
        // The integer and decimal parts are typed separately, 0 and 45, giving 0.45 on the plug
        // and 0.450 on the button.
        type(dialog, R.id.sp_own_dialog_input_usage_price_kwh_price, "0");
        type(dialog, R.id.sp_own_dialog_input_usage_price_kwh_price_decimal, "45");
        PlugPages.press(DialogInterface.BUTTON_POSITIVE);
        PlugPages.until(() -> "0.45".equals(PlugPages.device("events.power.budget.unitprice")));
        PlugPages.until(() -> p.text(R.id.sp_budget_price_setting_btn).equals("0.450"));
    }

    @Test
    public void weeklyUsageLimitTurnsThePlugOff() {
        settings();
        View budget = p.open(p.page().findViewById(R.id.sp_plug_settings_budget));
        PlugPages.until(() -> p.fragment.waitingPage.getVisibility() != View.VISIBLE);
        View usage = p.open(budget.findViewById(R.id.sp_budget_usage_control));
        // The daily limit shows as 2.000 here; the plug keeps it as 2.0 below, untouched by the
        // weekly edit.
        assertEquals("2.000", p.text(R.id.sp_usage_daily_usage));
        usage.findViewById(R.id.sp_usage_weekly_usage).performClick();
        PlugPages.run(300);
        type(PlugPages.dialog().getWindow().getDecorView(), R.id.sp_own_dialog_input_usagecontrol_kwh_price, "12.5");
        PlugPages.press(DialogInterface.BUTTON_POSITIVE);
        // This switch sets the week's enable flag; the values are checked on the plug only after
        // the right button saves.
        usage.findViewById(R.id.sp_usage_weekly_usage_turnoff).performClick();
        assertSame(budget, p.back(p.fragment.rightButton));
        assertEquals("12.5", PlugPages.device("events.power.budget.week.upperlimit"));
        assertEquals("1", PlugPages.device("events.power.budget.week.enable"));
        assertEquals("2.0", PlugPages.device("events.power.budget.day.upperlimit"));
    }

    @Test
    public void passingAnOverLimitSetFromTheAppTurnsThePlugOffWithAnAlarmThatIsAcknowledged() {
        View settings = settings();
        View budget = p.open(settings.findViewById(R.id.sp_plug_settings_budget));
        // The budget page loads behind the waiting overlay before its over-limit entry is opened.
        PlugPages.until(() -> p.fragment.waitingPage.getVisibility() != View.VISIBLE);
        View over = p.open(budget.findViewById(R.id.sp_budget_over_control));
        // The page starts with an amp limit of 8.
        assertEquals("8", p.text(R.id.sp_budget_over_a_txt));
        // above the 15 A a plug of this type takes: set back and told
        type(over, R.id.sp_budget_over_a_txt, "20");
        PlugPages.run(300);
        assertEquals("15", p.text(R.id.sp_budget_over_a_txt));
        // The notice dialog's message ends with the limit the field fell back to.
        assertTrue(((TextView) PlugPages.dialog().findViewById(android.R.id.message)).getText().toString().endsWith(": 15"));
        type(over, R.id.sp_budget_over_w_txt, "40");
        assertSame(budget, p.back(p.fragment.rightButton));
        // The limits are written as decimal text, 15.0 and 40.0.
        assertEquals("15.0", PlugPages.device("events.power.over.a.upperlimit"));
        assertEquals("40.0", PlugPages.device("events.power.over.w.upperlimit"));
        // the lamp's 42.6 W passes 40 W: the plug switches off and the meter's next reading shows why
        assertSame(settings, p.back(p.fragment.leftButton));
        p.back(p.fragment.leftButton);
        PlugPages.until(() -> p.page() instanceof PlugUsageAlarm);
        p.fragment.onInAnimationStart();
        p.fragment.onInAnimationEnd();
        assertEquals("0", PlugPages.device("status.power.switch"));
        assertEquals(View.VISIBLE, p.page().findViewById(R.id.power_layout).getVisibility());
        // with the time the plug switched off for too much power
        assertTrue(((TextView) p.page().findViewById(R.id.plug_power_alarm)).getText().toString().matches(".* \\d{4}/\\d\\d/\\d\\d .*"));
        // Confirming the alarm returns to the meter, clears the plug's off alarm flag and sets
        // status.power.nexttoggle to -1.
        assertTrue(p.back(p.page().findViewById(R.id.ok)) instanceof MeterPage);
        assertEquals("0", PlugPages.device("events.power.off.alarm"));
        assertEquals("-1", PlugPages.device("status.power.nexttoggle"));
    }

    @Test
    public void pushSwitchesAreSavedOnThePlug() {
        settings();
        View push = p.open(p.page().findViewById(R.id.sp_plug_settings_push));
        PlugPages.until(() -> p.fragment.waitingPage.getVisibility() != View.VISIBLE);
        push.findViewById(R.id.sp_pushnotify_power_switch).performClick();
        push.findViewById(R.id.sp_pushnotify_usage_week_switch).performClick();
        p.back(p.fragment.rightButton);
        // Each push switch flips its own key: power switch push goes to 0 and weekly budget push
        // to 1, while the daily push and the master push flag stay at 1.
        assertEquals("0", PlugPages.device("events.power.switch.push"));
        assertEquals("1", PlugPages.device("events.power.budget.week.push"));
        assertEquals("1", PlugPages.device("events.power.budget.day.push"));
        assertEquals("1", PlugPages.device("events.push.enable"));
    }

    @Test
    @Config(application = EPNSClsTest.PhoneApp.class)
    public void pushSoundChosenForARegisteredPlugIsTheOneItRegistersWith() {
        // The push server starts before the pages and stops in finally, so a failing test does not
        // leave it running.
        PushServer push = PushServer.start();
        try {
            DeviceInfo plug = stored();
            // The row is marked registered and saved before settings() opens the pages, so the
            // push page sees the plug as registered when it loads.
            plug.pushRegister = 1;
            DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).updateDevice(plug);
            settings();
            p.open(p.page().findViewById(R.id.sp_plug_settings_push));
            PlugPages.until(() -> p.fragment.waitingPage.getVisibility() != View.VISIBLE);
            // before Android 8 the push page opens the app's own sound list (page 11)
            View toSounds = new View(p.controller.get());
            // A plain view whose click sends next target 11 opens the sound list; the item click
            // at position and id 3 must come back as sound 3 in the registration.
            toSounds.setOnClickListener(v -> ViewHelper.sendNextTarget(v.getContext(), 11));
            ((ListView) p.open(toSounds).findViewById(R.id.ic_sound_list)).performItemClick(null, 3, 3);
            p.back(p.fragment.rightButton);
            // the plug's id is shorter than 64 characters, so it is registered under its MAC
            PlugPages.until(() -> push.registration(PlugPages.PLUG) != null && "3".equals(push.registration(PlugPages.PLUG).sound));
            // Choosing a sound updates the one registration instead of adding another.
            assertEquals(1, push.registrations().size());
        } finally {
            push.stop();
        }
    }

    @Test
    public void mailSettingsAreTestedThenSavedOnThePlug() {
        settings();
        View mail = p.open(p.page().findViewById(R.id.sp_plug_settings_notify));
        PlugPages.until(() -> p.fragment.waitingPage.getVisibility() != View.VISIBLE);
        View gmail = mail.findViewById(R.id.sp_emailnotify_gmail_table);
        type(gmail, R.id.sp_email_addr, "lamp@gmail.com");
        ((TextView) gmail.findViewById(R.id.sp_email_password)).setText("mail-pass");
        mail.findViewById(R.id.sp_emailnotify_send_test_mail).performClick();
        // Both checks are needed: a dialog must be showing and the top fragment must carry the
        // yesno tag.
        PlugPages.until(() -> PlugPages.dialog() != null && "yesno".equals(lastDialogTag()));
        // the test mail went out; its settings are not stored until the user says so
        assertEquals("", PlugPages.device("storage.smtp.server"));
        // Confirming stores the mail settings on the plug: server, recipient, Base64 username and
        // port 465.
        PlugPages.press(DialogInterface.BUTTON_POSITIVE);
        PlugPages.until(() -> "smtp.gmail.com".equals(PlugPages.device("storage.smtp.server")));
        assertEquals("lamp@gmail.com", PlugPages.device("storage.smtp.rcpt"));
        // getBytes uses the platform charset; for this plain ASCII address every common charset
        // gives the same bytes.
        assertEquals(Base64.getEncoder().encodeToString("lamp@gmail.com".getBytes()), PlugPages.device("storage.smtp.username"));
        assertEquals("465", PlugPages.device("storage.smtp.port"));
    }

    private String lastDialogTag() {
        // Takes the last fragment the parent manager lists; with an empty list, get(-1) throws.
        List<Fragment> shown = p.fragment.getParentFragmentManager().getFragments();
        return shown.get(shown.size() - 1).getTag();
    }

    @Test
    public void firmwareIsCheckedAndUpgradedAndThePlugReset() {
        settings();
        View advanced = p.open(p.page().findViewById(R.id.sp_plug_settings_advance));
        PlugPages.until(() -> p.fragment.waitingPage.getVisibility() != View.VISIBLE);
        advanced.findViewById(R.id.sp_advance_check_update_btn).performClick();
        // message() gives empty text while no dialog is up, so equals can run on every check.
        PlugPages.until(() -> message().equals(p.controller.get().getString(R.string.m_fw_upgrade_msg)));
        PlugPages.press(DialogInterface.BUTTON_POSITIVE);
        // the plug starts the upgrade; its status says so and the app goes back with 99
        PlugPages.until(() -> message().equals(p.controller.get().getString(R.string.m_fw_upgrading)));
        // The plug reports upgrade status 3, and confirming the next dialog finishes the activity
        // with result 99.
        assertEquals("3", PlugPages.device("status.upgrade.status"));
        PlugPages.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(p.controller.get().isFinishing());
        assertEquals(99, shadowOf(p.controller.get()).getResultCode());

        // The first activity has finished, so a new PlugPages opens a fresh activity for the
        // reset.
        PlugPages reset = new PlugPages();
        PlugPages.run(1000);
        View page = reset.open(reset.fragment.rightButton);
        reset.open(page.findViewById(R.id.sp_plug_settings_advance));
        reset.page().findViewById(R.id.sp_plug_settings_reset_button).performClick();
        PlugPages.run(300);
        PlugPages.press(DialogInterface.BUTTON_POSITIVE);
        // Reset finishes the activity with RESULT_OK, puts the plug password back to 1234 and
        // removes the device row from the database.
        PlugPages.until(() -> reset.controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reset.controller.get()).getResultCode());
        assertEquals("1234", PlugPages.device("password"));
        assertEquals(0, DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDevices().size());
        reset.close();
    }

    /**
     * Returns "" when there is no dialog or no message view, so callers compare strings without
     * null checks.
     */
    private static String message() {
        AlertDialog dialog = PlugPages.dialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void shareQrCodeCarriesThePlugsLogin() throws Exception {
        settings();
        View advanced = p.open(p.page().findViewById(R.id.sp_plug_settings_advance));
        View share = p.open(advanced.findViewById(R.id.sp_advance_share));
        // The share page's image holds a BitmapDrawable; its ARGB pixels are copied row by row
        // with a stride equal to the width.
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.sp_share_qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing turns the pixels into luminance, binarizes them and decodes the QR code; decode
        // throws when no code is found, hence throws Exception.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The QR text is decrypted with the database's decrypt, then parsed as a JSON object with
        // mac, password and model fields.
        JsonObject login = JsonParser.parseString(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).decrypt(text)).getAsJsonObject();
        assertEquals(PlugPages.PLUG, login.get("mac").getAsString());
        assertEquals("plug2101", login.get("password").getAsString());
        assertEquals("SP-2101W", login.get("model").getAsString());
    }
}
