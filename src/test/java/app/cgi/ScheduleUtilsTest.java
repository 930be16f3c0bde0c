/*
 * Checks that a day's rule goes through ScheduleUtils into a ScheduleConfig payload and back:
 * addEntry, flushList and setFlag fill the shared state that buildSchedulePayload reads, and
 * parseEntries and decodeRanges read the payload's strings again.
 */
package app.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import app.device.settings.ScheduleConfig;
import app.state.DeviceState;
import app.state.Schedule;
import app.state.ValueFlag;

@RunWith(RobolectricTestRunner.class)
public class ScheduleUtilsTest {

    @Before
    public void setUp() {
        // The schedule state lives in DeviceState across tests, so each test starts with no day
        // loaded; the second test depends on that.
        DeviceState.clearInstance();
    }

    /**
     * Only hour and minute are set; seconds and milliseconds stay those of now, and the checks
     * below compare minute of day only.
     */
    private static long at(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    @Test
    public void sundayRuleIsSentAsScheduleZeroAndReadBack() {
        // As ScheduleSettingsDetailPage saves a rule: day 7 (Sunday) goes out as schedule.0.
        ScheduleUtils.addEntry(7, new Schedule(at(8, 0), at(9, 30), true));
        ScheduleUtils.flushList(7);
        ScheduleUtils.setFlag(7, true);
        ScheduleConfig config = (ScheduleConfig) ScheduleUtils.buildSchedulePayload();

        String json = new Gson().toJson(config);
        assertTrue(json, json.contains("\"schedule.0.rules.list\":\"809U1\""));
        assertTrue(json, json.contains("\"schedule.0.state.switch\":1"));
        String state = config.feature.schedule0State;
        assertEquals(360, state.length());
        assertEquals("0000000000000000000000FFFFFFFFFFFFFFFFFFFFFFC00", state.substring(98, 145));

        // The reply is read back the way the worker thread reads it.
        ArrayList<Schedule> rules = ScheduleUtils.parseEntries(config.feature.schedule0Rules);
        assertEquals(1, rules.size());
        // 480 is 8 × 60 and 570 is 9 × 60 + 30, the start and end given to addEntry.
        assertEquals(480, ViewHelper.getMinuteOfDay(rules.get(0).getStartTime()));
        assertEquals(570, ViewHelper.getMinuteOfDay(rules.get(0).getEndTime()));
        assertTrue(rules.get(0).isActive());
        ArrayList<ValueFlag> ranges = ScheduleUtils.decodeRanges(ScheduleUtils.hexToBinary(state));
        // Index 1 is the enabled range; its label ends at 09:29:59, one second before the rule's
        // 09:30 end.
        assertEquals("08:00:00 ~ 09:29:59", ranges.get(1).getLabel());
        assertTrue(ranges.get(1).isEnabled());
    }

    @Test
    public void dayNeverLoadedIsSentAsSingleZero() {
        ScheduleConfig config = (ScheduleConfig) ScheduleUtils.buildSchedulePayload();
        assertEquals("0", config.feature.schedule1State);
        assertEquals("", config.feature.schedule1Rules);
    }
}
