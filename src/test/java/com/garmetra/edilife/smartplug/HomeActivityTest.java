package com.garmetra.edilife.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.page.MeterHistoryPage;
import com.garmetra.edilife.smartplug.page.MeterInfoPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;

import app.state.DeviceState;
import app.state.ListStoreImpl;

/**
 * The plug's pages opened from smartplug.HomeActivity the way MainActivity opens it, on the
 * stand-in plug SP-2101W.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final PlugPages p = new PlugPages();

    @After
    public void tearDown() {
        p.close();
    }

    private static double sum(ArrayList<Float> values) {
        double s = 0;
        for (float v : values) s += v;
        return s;
    }

    @Test
    public void switchTurnsThePlugOffAndOnAndTheMeterShowsItsLoad() {
        PlugPages.until(() -> p.text(R.id.sp_home_info_txt_w).equals("42.6"));
        assertEquals("0.2", p.text(R.id.sp_home_info_txt_a));

        p.page().findViewById(R.id.sp_home_power_switch).performClick();
        PlugPages.until(() -> p.text(R.id.sp_home_info_txt_w).equals("0.0"));
        assertEquals("0", PlugPages.device("status.power.switch"));

        p.page().findViewById(R.id.sp_home_power_switch).performClick();
        PlugPages.until(() -> p.text(R.id.sp_home_info_txt_w).equals("42.6"));
        assertEquals("1", PlugPages.device("status.power.switch"));
    }

    @Test
    public void meterInfoShowsTheEnergyOfTodayWeekAndMonthAndItsCost() {
        PlugPages.run(1000);
        assertTrue(p.open(p.page().findViewById(R.id.sp_home_info_button)) instanceof MeterInfoPage);
        assertEquals("42.6", p.text(R.id.sp_info_power_info));
        String kwh = " " + p.controller.get().getString(R.string.sp_kwh);
        double day = Double.parseDouble(p.text(R.id.sp_info_plug_today_power).replace(kwh, ""));
        double week = Double.parseDouble(p.text(R.id.sp_info_plug_week_power).replace(kwh, ""));
        double month = Double.parseDouble(p.text(R.id.sp_info_plug_month_power).replace(kwh, ""));
        assertTrue(day > 0 && week >= day && month >= day);
        // the cost is the energy at the plug's unit price
        assertEquals("0.32", PlugPages.device("events.power.budget.unitprice"));
        assertEquals(p.controller.get().getString(R.string.money) + new BigDecimal(month).multiply(new BigDecimal("0.32")).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue(),
                p.text(R.id.sp_info_plug_month_money));
    }

    @Test
    public void usageTurnsToLandscapeHistoryByHourDayAndMonth() {
        PlugPages.run(1000);
        p.page().findViewById(R.id.sp_home_usage_button).performClick();
        PlugPages.run(300);
        Configuration landscape = new Configuration(p.controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        View meter = p.page();
        p.controller.configurationChange(landscape);
        PlugPages.until(() -> p.page() != meter);
        assertTrue(p.page() instanceof MeterHistoryPage);
        p.fragment.onInAnimationStart();
        p.fragment.onInAnimationEnd();
        ListStoreImpl history = DeviceState.getInstance().settings;
        PlugPages.until(() -> history.getItems().size() > 0);
        // today's hours add up to the day's energy the plug reports
        assertEquals(DeviceState.getInstance().maxBrightness.doubleValue(), sum(history.getItems().get(0)), 0.01);

        p.fragment.rightButton.performClick();
        PlugPages.run(300);
        PlugPages.dialog().findViewById(R.id.sp_history_menu_month_mode).performClick();
        PlugPages.until(() -> history.getEvents().size() > 0);
        assertEquals(DeviceState.getInstance().maxContrast.doubleValue(), sum(history.getEvents().get(0)), 0.05);

        p.fragment.rightButton.performClick();
        PlugPages.run(300);
        PlugPages.dialog().findViewById(R.id.sp_history_menu_year_mode).performClick();
        PlugPages.until(() -> history.getGroups().size() > 0);
        assertEquals(12, history.getGroups().get(1).size());
    }
}
