/*
 * Static factory with one method per plug screen. Each method creates a new page bound to the
 * given host and returns it as a BasePage, so callers depend only on the base type. No page is
 * cached: every call builds a fresh instance, and showing or pushing it is up to the caller.
 * Methods with extra arguments pass them straight to the page constructor.
 */
package app.page;

import com.garmetra.edilife.smartplug.page.AdvancedPage;
import com.garmetra.edilife.smartplug.page.BasePage;
import com.garmetra.edilife.smartplug.page.BudgetPage;
import com.garmetra.edilife.smartplug.page.DateTimePage;
import com.garmetra.edilife.smartplug.page.EmailNotifyPage;
import com.garmetra.edilife.smartplug.page.MeterHistoryPage;
import com.garmetra.edilife.smartplug.page.MeterInfoPage;
import com.garmetra.edilife.smartplug.page.MeterPage;
import com.garmetra.edilife.smartplug.page.OverControlPage;
import com.garmetra.edilife.smartplug.page.PlugQRCodeSharePage;
import com.garmetra.edilife.smartplug.page.PlugSettingsPage;
import com.garmetra.edilife.smartplug.page.PlugUsageAlarm;
import com.garmetra.edilife.smartplug.page.PushNotifyPage;
import com.garmetra.edilife.smartplug.page.PushSoundPage;
import com.garmetra.edilife.smartplug.page.ScheduleListPage;
import com.garmetra.edilife.smartplug.page.SchedulePage;
import com.garmetra.edilife.smartplug.page.ScheduleSettingPage;
import com.garmetra.edilife.smartplug.page.ScheduleSettingsDetailPage;
import com.garmetra.edilife.smartplug.page.TimeZonePage;
import com.garmetra.edilife.smartplug.page.UsageControlPage;

import app.mainframe.MainFragment;
import app.state.Schedule;

/**
 * Builds the smart plug pages that MainFragment pushes on its flipper.
 */
public class PageFactory {

    /**
     * Each method takes the host the page belongs to. A null host is not rejected here and is
     * passed on to the page.
     */
    public static BasePage createMeterPage(MainFragment host) {
        return new MeterPage(host);
    }

    public static BasePage createMeterInfoPage(MainFragment host) {
        return new MeterInfoPage(host);
    }

    public static BasePage createMeterHistoryPage(MainFragment host) {
        return new MeterHistoryPage(host);
    }

    public static BasePage createPlugSettingsPage(MainFragment host) {
        return new PlugSettingsPage(host);
    }

    public static BasePage createAdvancedPage(MainFragment host) {
        return new AdvancedPage(host);
    }

    public static BasePage createDateTimePage(MainFragment host) {
        return new DateTimePage(host);
    }

    public static BasePage createTimeZonePage(MainFragment host) {
        return new TimeZonePage(host);
    }

    public static BasePage createSchedulePage(MainFragment host) {
        return new SchedulePage(host);
    }

    /**
     * scheduleType is forwarded unchanged; this factory gives it no meaning of its own.
     */
    public static BasePage createScheduleListPage(MainFragment host, int scheduleType) {
        return new ScheduleListPage(host, scheduleType);
    }

    /**
     * dayIndex goes to the page as it is, with no range check here.
     */
    public static BasePage createScheduleSettingPage(MainFragment host, int dayIndex) {
        return new ScheduleSettingPage(host, dayIndex);
    }

    /**
     * schedule, mode and day are passed in that order, with no null or range checks here.
     */
    public static BasePage createScheduleSettingsDetailPage(MainFragment host, Schedule schedule, int mode, int day) {
        return new ScheduleSettingsDetailPage(host, schedule, mode, day);
    }

    public static BasePage createBudgetPage(MainFragment host) {
        return new BudgetPage(host);
    }

    public static BasePage createUsageControlPage(MainFragment host) {
        return new UsageControlPage(host);
    }

    public static BasePage createOverControlPage(MainFragment host) {
        return new OverControlPage(host);
    }

    public static BasePage createPlugUsageAlarm(MainFragment host) {
        return new PlugUsageAlarm(host);
    }

    public static BasePage createEmailNotifyPage(MainFragment host) {
        return new EmailNotifyPage(host);
    }

    public static BasePage createPushNotifyPage(MainFragment host) {
        return new PushNotifyPage(host);
    }

    public static BasePage createPushSoundPage(MainFragment host) {
        return new PushSoundPage(host);
    }

    public static BasePage createPlugQRCodeSharePage(MainFragment host) {
        return new PlugQRCodeSharePage(host);
    }
}
