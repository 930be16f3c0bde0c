package app.cgi;

import java.util.ArrayList;
import java.util.Calendar;

import app.state.ListStore;
import app.state.Log2;

public class ChartDataUtils {

    /**
     * Orchestrates the core process: parse values and compute deltas,
     * bucket them into nested arrays, and append the resulting groups
     * to the appropriate chart array slot.
     */
    public static void applyDataToSeries(String rawData, ListStore store, boolean applyConversion) {
        // A null input or store leaves the store untouched, and a typeCode outside 0 to 3 parses
        // and groups but stores nothing. getDayRange() must hold at least one entry.
        if (rawData == null || store == null) return;

        int typeCode = store.getPeriod();
        ArrayList<Float> parsed = parseValues(rawData, typeCode, applyConversion);
        int callback = store.getRangeCount();
        // Months are counted from the start of the monthly range (getMonthRange), the other types
        // from getDayRange.
        long baseTimestamp = typeCode == 2 ? store.getMonthRange()[0] : store.getDayRange()[0];
        ArrayList<ArrayList<Float>> grouped = groupByPeriod(parsed, typeCode, baseTimestamp);

        switch (typeCode) {
            case 0: {
                // Hourly
                if (callback > 0 && callback <= store.getDaySeries().size()) {
                    store.removeFromDaySeries(0);
                    for (int i = 0; i < grouped.size(); i++) {
                        store.insertIntoDaySeries(0, grouped.get(i));
                    }
                } else {
                    // Otherwise groups are appended last to first, so A, B, C land at the tail as
                    // C, B, A. Both branches keep the same reversed order.
                    for (int i = grouped.size() - 1; i >= 0; i--) {
                        store.addToDaySeries(grouped.get(i));
                    }
                }
                break;
            }
            case 1: {
                // Weekly
                if (callback > 0 && callback <= store.getWeekSeries().size()) {
                    store.removeFromWeekSeries(0);
                    for (int i = 0; i < grouped.size(); i++) {
                        store.insertIntoWeekSeries(0, grouped.get(i));
                    }
                } else {
                    for (int i = grouped.size() - 1; i >= 0; i--) {
                        store.addToWeekSeries(grouped.get(i));
                    }
                }
                break;
            }
            case 2: {
                // Monthly
                if (callback > 0 && callback <= store.getMonthSeries().size()) {
                    store.removeFromMonthSeries(0);
                    for (int i = 0; i < grouped.size(); i++) {
                        store.insertIntoMonthSeries(0, grouped.get(i));
                    }
                } else {
                    for (int i = grouped.size() - 1; i >= 0; i--) {
                        store.addToMonthSeries(grouped.get(i));
                    }
                }
                break;
            }
            case 3: {
                // Yearly
                if (callback > 0 && callback <= store.getYearSeries().size()) {
                    store.removeFromYearSeries(0);
                    for (int i = 0; i < grouped.size(); i++) {
                        store.insertIntoYearSeries(0, grouped.get(i));
                    }
                } else {
                    for (int i = grouped.size() - 1; i >= 0; i--) {
                        store.addToYearSeries(grouped.get(i));
                    }
                }
                break;
            }
        }
    }

    /**
     * Splits a flat ArrayList into a list of smaller ArrayLists based on the period type.
     */
    public static ArrayList<ArrayList<Float>> groupByPeriod(ArrayList<Float> values, int periodType, long baseTimestamp) {
        // Type 0 uses 24, type 3 uses 12, and type 1 or any unknown type uses 7. Type 2 ignores
        // this and follows calendar month lengths.
        int groupSize = 7; // default for weekly
        if (periodType == 0) {
            groupSize = 24;
        } else if (periodType == 3) {
            groupSize = 12;
        }

        ArrayList<ArrayList<Float>> result = new ArrayList<>();
        ArrayList<Float> currentGroup = new ArrayList<>();
        int count = 0;
        boolean hasRemaining = false;

        if (periodType == 2) {
            // Monthly grouping using Calendar
            ArrayList<Float> monthGroup = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(baseTimestamp);
            int currentYear = cal.get(Calendar.YEAR);
            int currentMonth = cal.get(Calendar.MONTH);

            for (int i = 0; i < values.size(); i++) {
                // Calendar months start at 0 and daysInMonth expects 1 to 12, hence the +1.
                int month = currentMonth + 1;
                int year = currentYear;
                int daysInMonth = daysInMonth(month, year);

                if (++count == daysInMonth && i != 0) {
                    monthGroup.add(values.get(i));
                    hasRemaining = false;
                    result.add(monthGroup);
                    monthGroup = new ArrayList<>();
                    // month is one past the Calendar month, so this steps forward one month.
                    // Setting 12 rolls into January of the next year.
                    cal.set(Calendar.MONTH, month);
                    currentYear = cal.get(Calendar.YEAR);
                    currentMonth = cal.get(Calendar.MONTH);
                    count = 0;
                } else {
                    monthGroup.add(values.get(i));
                    hasRemaining = true;
                }
            }

            if (hasRemaining && monthGroup.size() > 0) {
                result.add(monthGroup);
            }
        } else {
            // Generic grouping (daily, weekly, etc.)
            for (int i = 0; i < values.size(); i++) {
                count++;
                // count resets to 0 after each full group, so groups hold exactly groupSize
                // values, e.g. 50 hourly values give groups of 24, 24 and 2.
                if (count % groupSize == 0 && i != 0) {
                    currentGroup.add(values.get(i));
                    hasRemaining = false;
                    result.add(currentGroup);
                    currentGroup = new ArrayList<>();
                    count = 0;
                } else {
                    currentGroup.add(values.get(i));
                    hasRemaining = true;
                }
            }

            // A trailing partial group is kept, not dropped.
            if (hasRemaining && currentGroup.size() > 0) {
                result.add(currentGroup);
            }
        }
        return result;
    }

    /**
     * Parses a raw string of encoded values separated by "-" into a list of floats.
     * For period type 0 with isFromFile set, each value becomes the delta to the previous one
     * (except at the start of every 24 values); isFromFile also scales decoded values by 0.001.
     */
    public static ArrayList<Float> parseValues(String encodedData, int periodType, boolean isFromFile) {
        ArrayList<Float> values = new ArrayList<>();
        // split drops trailing empty tokens, so "a-b--" yields two values. Inner empty tokens and
        // "=" each yield 0.
        String[] tokens = encodedData.split("-");
        if (tokens == null) {
            return null;
        }

        float previousValue = 0.0F;
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            float rawValue = 0.0F;
            float decodedValue = 0.0F;
            if (!token.equals("=") && token.length() >= 1) {
                decodedValue = parseEncodedValue(token, isFromFile);
                rawValue = decodedValue;
                // Compute delta except at the start of each block of 24 values
                if (periodType == 0 && i % 24 != 0 && isFromFile) {
                    decodedValue -= previousValue;
                }
                previousValue = rawValue; // keep track for delta calculation
            } else {
                // A gap resets the base to 0, so the next value's delta equals its raw value.
                previousValue = 0.0F;
            }
            // rounding to 3 decimal places
            float roundedValue = Math.round(decodedValue * 1000.0F) / 1000.0F;
            values.add(roundedValue);
        }
        return values;
    }

    /**
     * Decodes a single encoded string value using an alphabet from Log2.
     * If isFromFile is true, the result is scaled by 0.001.
     */
    public static float parseEncodedValue(String encoded, boolean isFromFile) {
        // The string is read as a number in base alphabet.length, with the rightmost character
        // least significant: characters at alphabet positions 1 then 2 give 1 × base + 2. A
        // character missing from the alphabet adds 0 but still takes a position. The total must
        // fit in an int.
        char[] alphabet = Log2.ALPHABET;
        int result = 0;
        int base = alphabet.length;
        int len = encoded.length();

        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(len - i - 1);
            for (int j = 0; j < alphabet.length; j++) {
                if (c == alphabet[j]) {
                    result += (int) (j * Math.pow(base, i));
                    break;
                }
            }
        }

        float finalValue = result;
        // Values from file are thousandths, e.g. 1234 becomes 1.234.
        if (isFromFile) finalValue *= 0.001F;

        return finalValue;
    }

    /**
     * Return the number of day of the given month
     *
     * @param m month, 1 to 12
     * @param y year
     * @return days in month m
     */
    public static int daysInMonth(int m, int y)
    {
        if (m > 0 && m == 2)
        {
            // Gregorian leap rule: 2000 gives 29, 1900 gives 28 and 1996 gives 29.
            if (y % 400 == 0)
            {
                return 29;
            }
            if (y % 4 == 0 && y % 100 != 0)
            {
                return 29;
            }

            return 28;
        }
        else if (m > 0 && m < 8)
        {
            // For months 1 to 7, odd months have 31 days.
            if (m % 2 == 0)
            {
                return 30;
            }
            else
            {
                return 31;
            }
        }
        else if (m > 0 && m >= 8)
        {
            // From 8 on, even months have 31 days. Values above 12 follow this pattern too, so 13
            // gives 30.
            if (m % 2 == 0)
            {
                return 31;
            }
            else
            {
                return 30;
            }
        }
        else
        {
            // 0 or a negative month gives 31.
            return 31;
        }
    }
}
