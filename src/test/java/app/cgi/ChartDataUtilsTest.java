/*
 * Checks how applyDataToSeries turns dash-separated cumulative hourly readings into per-hour use
 * in kWh in the day series, with and without a missing hour.
 */
package app.cgi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import app.state.ListStoreImpl;

public class ChartDataUtilsTest {

    /**
     * A fresh store per test, so getDaySeries holds only the one group that applyDataToSeries
     * appends.
     */
    private static ListStoreImpl dayStore() {
        ListStoreImpl store = new ListStoreImpl();
        store.setPeriod(0);   // day view: hourly meter readings
        store.setRangeCount(-1);   // default window, groups are appended
        store.setDayRange(0, 0);
        return store;
    }

    @Test
    public void hourlyReadingsBecomeHourlyUse() {
        // Base-62 readings in Wh: 0, "OC" = 1500, "mO" = 3000.
        ListStoreImpl store = dayStore();
        ChartDataUtils.applyDataToSeries("0-OC-mO", store, true);
        assertEquals(Arrays.asList(Arrays.asList(0f, 1.5f, 1.5f)), store.getDaySeries());
    }

    @Test
    public void missingHourResetsTheBase() {
        ListStoreImpl store = dayStore();
        // "=" marks the missing hour: it gives 0, and the next reading counts whole, 3000 Wh as 3
        // kWh rather than 3000 − 1500.
        ChartDataUtils.applyDataToSeries("0-OC-=-mO", store, true);
        assertEquals(Arrays.asList(Arrays.asList(0f, 1.5f, 0f, 3f)), store.getDaySeries());
    }
}
