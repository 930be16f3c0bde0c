/*
 * Checks that AppLog packs a week of 672 on/off characters, 96 per day, into 168 characters and
 * back, and that parseSchedule splits one day into off and on ranges.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Test
    public void usbWeekRoundTripsAndSplitsIntoRanges() {
        // Monday (96..191) is on from 08:00 to 08:59, slots 32 to 35.
        StringBuilder week = new StringBuilder();
        for (int i = 0; i < 672; i++) {
            // Slots are quarter hours: slot 32 × 15 min is 08:00, and slot 35 ends at 09:00.
            week.append(i >= 96 + 32 && i <= 96 + 35 ? '1' : '0');
        }
        String encoded = AppLog.encodeSchedule(week.toString());
        assertEquals(168, encoded.length());
        // Four slots per character: Monday's slot 96 begins at character 24, so these 12
        // characters cover Monday's slots 0 to 47.
        assertEquals("00000000F000", encoded.substring(24, 36));
        assertEquals(week.toString(), AppLog.decodeSchedule(encoded));

        ArrayList<TimeRange> ranges = AppLog.parseSchedule(AppLog.decodeSchedule(encoded).substring(96, 192));
        assertEquals(3, ranges.size());
        assertEquals("00:00:00 ~ 07:59:59", ranges.get(0).getLabel());
        assertEquals("08:00:00 ~ 08:59:59", ranges.get(1).getLabel());
        assertEquals(true, ranges.get(1).isEnabled());
        assertEquals("09:00:00 ~ 23:59:59", ranges.get(2).getLabel());
    }
}
