/*
 * Converts the per-weekday schedule lists held in the DeviceState singleton into the forms sent to
 * the device, and back. A day's list of Schedule entries can become a 1440-character minute bitmap
 * (flushList and storeBitmap), 360 hex digits (encodeSchedule) or compact rule text
 * (formatEntries), and buildSchedulePayload gathers all seven days into one ScheduleConfig.
 * parseEntries reads rule text back into entries, while hexToBinary and decodeRanges turn a hex
 * bitmap into labelled on and off time ranges. Every method is static and works on the shared
 * singleton fields, so a day's list must be non-null before entries are added or a payload is
 * built.
 */
package app.cgi;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.device.settings.ScheduleConfig;
import app.state.DeviceState;
import app.state.Log2;
import app.state.Schedule;
import app.state.ValueFlag;

/**
 * List types are weekdays and map to DeviceState fields: 1 Monday to 6 Saturday, 7 Sunday, and
 * any other value Saturday. The bitmap and flag for each type are held in the fields named in
 * storeBitmap and setFlag.
 */
public class ScheduleUtils
{

    /**
     * These fields hold the per-day bitmaps and enabled flags. Nulling a bitmap makes
     * buildSchedulePayload send the empty payload for that day.
     */
    public static void resetSchedules()
    {
        // Only the bitmaps and flags are cleared. The seven Schedule lists are kept, so a later
        // flushList can rebuild each bitmap from them.
        DeviceState.getInstance().sundayMinutes = null;
        DeviceState.getInstance().sundayEnabled = false;
        DeviceState.getInstance().mondayMinutes = null;
        DeviceState.getInstance().mondayEnabled = false;
        DeviceState.getInstance().tuesdayMinutes = null;
        DeviceState.getInstance().tuesdayEnabled = false;
        DeviceState.getInstance().wednesdayMinutes = null;
        DeviceState.getInstance().wednesdayEnabled = false;
        DeviceState.getInstance().thursdayMinutes = null;
        DeviceState.getInstance().thursdayEnabled = false;
        DeviceState.getInstance().fridayMinutes = null;
        DeviceState.getInstance().fridayEnabled = false;
        DeviceState.getInstance().saturdayMinutes = null;
        DeviceState.getInstance().saturdayEnabled = false;
    }

    public static String encodeSchedule(String settings)
    {
        // A null string, or any length other than 1440 (one character per minute of the day),
        // falls back to buildSchedulePayloadEmpty instead of packing a partial bitmap.
        if(settings == null)
        {
            return buildSchedulePayloadEmpty();
        }
        if(settings.length() != 1440)
        {
            return buildSchedulePayloadEmpty();
        }

        String newSchedule = "";

        //pack every four minute flags into one hex digit
        int limit = settings.length();
        for(int i = 0; i <= limit-4; i += 4)
        {
            char symbol1, symbol2, symbol3, symbol4;
            symbol1 = settings.charAt(i + 0);
            symbol2 = settings.charAt(i + 1);
            symbol3 = settings.charAt(i + 2);
            symbol4 = settings.charAt(i + 3);

            // The first minute of each group becomes the high bit, and any character other than
            // '1' counts as off. So "1010" gives 8|2 = 10, written as "A", and a 1440-character
            // bitmap yields 360 digits.
            int bin1 = (symbol1 == '1' ? 1 : 0) << 3;
            int bin2 = (symbol2 == '1' ? 1 : 0) << 2;
            int bin3 = (symbol3 == '1' ? 1 : 0) << 1;
            int bin4 = (symbol4 == '1' ? 1 : 0);
            int sum = bin1 | (bin2) | (bin3) | (bin4);

            newSchedule += (Integer.toHexString(sum).toUpperCase());
        }
        return newSchedule;
    }

    public static boolean replaceEntry(int listType, Schedule newValue, Schedule originalValue)
    {
        ArrayList<Schedule> list = null;

        switch(listType)
        {
            case 1:
            {
                list = DeviceState.getInstance().mondaySchedules;
                break;
            }
            case 2:
            {
                list = DeviceState.getInstance().tuesdaySchedules;
                break;
            }
            case 7:
            {
                list = DeviceState.getInstance().sundaySchedules;
                break;
            }
            case 5:
            {
                list = DeviceState.getInstance().fridaySchedules;
                break;
            }
            case 4:
            {
                list = DeviceState.getInstance().thursdaySchedules;
                break;
            }
            case 3:
            {
                list = DeviceState.getInstance().wednesdaySchedules;
                break;
            }
            default: list = DeviceState.getInstance().saturdaySchedules;
        }
        // A null list returns false without adding newValue.
        if( list == null ) { return false; }

        int index = -1;
        for(int i = 0; i < list.size(); i++)
        {
            // Compares the raw start and end values and the active flag exactly, not the
            // getMinuteOfDay values that containsEntry uses. Only the first match counts.
            if(list.get(i).getStartTime() == originalValue.getStartTime() &&
                    list.get(i).getEndTime() == originalValue.getEndTime() &&
                    list.get(i).isActive() == originalValue.isActive())
            {
                index = i;
                break;
            }
        }
        if(index < 0 || index >= list.size()) { return false; }

        // The replacement is appended at the end, so it moves to the last position instead of
        // taking the old entry's place. When nothing matched, newValue is not added at all.
        list.remove(index);
        list.add(newValue);
        return true;
    }

    public static Object buildSchedulePayload()
    {
        // Slot 0 comes from the Sunday fields (list type 7), and slots 1 to 6 come from Monday to
        // Saturday, matching list types 1 to 6. A null bitmap is allowed and becomes the empty
        // payload. Each list must be non-null, because formatEntries reads its size.
        ScheduleConfig config = new ScheduleConfig();

        config.feature.schedule0State = encodeSchedule(DeviceState.getInstance().sundayMinutes);
        config.feature.schedule0StateSwitch = ViewHelper.booleanToInt(DeviceState.getInstance().sundayEnabled);
        config.feature.schedule0Rules = formatEntries(DeviceState.getInstance().sundaySchedules);

        config.feature.schedule1State = encodeSchedule(DeviceState.getInstance().mondayMinutes);
        config.feature.schedule1StateSwitch = ViewHelper.booleanToInt(DeviceState.getInstance().mondayEnabled);
        config.feature.schedule1Rules = formatEntries(DeviceState.getInstance().mondaySchedules);

        config.feature.schedule2State = encodeSchedule(DeviceState.getInstance().tuesdayMinutes);
        config.feature.schedule2StateSwitch = ViewHelper.booleanToInt(DeviceState.getInstance().tuesdayEnabled);
        config.feature.schedule2Rules = formatEntries(DeviceState.getInstance().tuesdaySchedules);

        config.feature.schedule3State = encodeSchedule(DeviceState.getInstance().wednesdayMinutes);
        config.feature.schedule3StateSwitch = ViewHelper.booleanToInt(DeviceState.getInstance().wednesdayEnabled);
        config.feature.schedule3Rules = formatEntries(DeviceState.getInstance().wednesdaySchedules);

        config.feature.schedule4State = encodeSchedule(DeviceState.getInstance().thursdayMinutes);
        config.feature.schedule4StateSwitch = ViewHelper.booleanToInt(DeviceState.getInstance().thursdayEnabled);
        config.feature.schedule4Rules = formatEntries(DeviceState.getInstance().thursdaySchedules);

        config.feature.schedule5State = encodeSchedule(DeviceState.getInstance().fridayMinutes);
        config.feature.schedule5StateSwitch = ViewHelper.booleanToInt(DeviceState.getInstance().fridayEnabled);
        config.feature.schedule5Rules = formatEntries(DeviceState.getInstance().fridaySchedules);

        config.feature.schedule6State = encodeSchedule(DeviceState.getInstance().saturdayMinutes);
        config.feature.schedule6StateSwitch = ViewHelper.booleanToInt(DeviceState.getInstance().saturdayEnabled);
        config.feature.schedule6Rules = formatEntries(DeviceState.getInstance().saturdaySchedules);

        return config;
    }

    public static void addEntry(int listType, Schedule entry)
    {
        // Each branch adds only when containsEntry finds no entry with the same start and end
        // minute. The active flag is not compared, so an entry that differs only in that flag is
        // dropped. The target list must already exist.
        switch(listType)
        {
            case 1:
            {
                if( !containsEntry(listType, entry) )
                {
                    DeviceState.getInstance().mondaySchedules.add(entry);
                }
                break;
            }
            case 2:
            {
                if( !containsEntry(listType, entry) )
                {
                    DeviceState.getInstance().tuesdaySchedules.add(entry);
                }
                break;
            }
            case 7:
            {
                if( !containsEntry(listType, entry) )
                {
                    DeviceState.getInstance().sundaySchedules.add(entry);
                }
                break;
            }
            case 5:
            {
                if( !containsEntry(listType, entry) )
                {
                    DeviceState.getInstance().fridaySchedules.add(entry);
                }
                break;
            }
            case 4:
            {
                if( !containsEntry(listType, entry) )
                {
                    DeviceState.getInstance().thursdaySchedules.add(entry);
                }
                break;
            }
            case 3:
            {
                if( !containsEntry(listType, entry) )
                {
                    DeviceState.getInstance().wednesdaySchedules.add(entry);
                }
                break;
            }
            default:
            {
                if( !containsEntry(listType, entry) )
                {
                    DeviceState.getInstance().saturdaySchedules.add(entry);
                }
            }
        }
    }

    /**
     * Returns the position of c in Log2.indexChars. A character not in the table also gives 0, so
     * it cannot be told apart from the table's first character.
     */
    public static int charToIndex(char c)
    {
        final char chars[] = Log2.indexChars;
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == c)
            {
                return i;
            }
        }
        return 0;

    }

    public static boolean containsEntry(int listType, Schedule value)
    {
        // Duplicates are judged only on the getMinuteOfDay values of start and end, and the active
        // flag is ignored. The list for listType must be non-null.
        int newStart = ViewHelper.getMinuteOfDay(value.getStartTime());
        int newEnd = ViewHelper.getMinuteOfDay(value.getEndTime());

        ArrayList<Schedule> list = getList(listType);
        for(int i = 0; i < list.size(); i++)
        {
            Schedule item = list.get(i);
            int start = ViewHelper.getMinuteOfDay( item.getStartTime() );
            int end = ViewHelper.getMinuteOfDay( item.getEndTime() );

            if(newStart == start && newEnd == end)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Installs a fresh empty list. Any reference a caller took earlier from getList still holds
     * the old entries.
     */
    public static void resetList(int listType)
    {
        switch(listType)
        {
            case 1:
            {
                DeviceState.getInstance().mondaySchedules = new ArrayList<Schedule>();
                break;
            }
            case 2:
            {
                DeviceState.getInstance().tuesdaySchedules  = new ArrayList<Schedule>();
                break;
            }
            case 7:
            {
                DeviceState.getInstance().sundaySchedules = new ArrayList<Schedule>();
                break;
            }
            case 5:
            {
                DeviceState.getInstance().fridaySchedules  = new ArrayList<Schedule>();
                break;
            }
            case 4:
            {
                DeviceState.getInstance().thursdaySchedules = new ArrayList<Schedule>();
                break;
            }
            case 3:
            {
                DeviceState.getInstance().wednesdaySchedules = new ArrayList<Schedule>();
                break;
            }
            default:
            {
                DeviceState.getInstance().saturdaySchedules = new ArrayList<Schedule>();
            }
        }
    }

    /**
     * Reverses charToIndex for indexes inside the table. Any index at or past its length gives
     * '0', and a negative index throws ArrayIndexOutOfBoundsException.
     */
    public static char indexToChar(int index)
    {
        final char chars[] = Log2.indexChars;
        if(index < chars.length)
        {
            return chars[index];
        }
        else
        {
            return '0';
        }
    }

    /**
     * Returns the live DeviceState list, which may be null, so changes made through it alter the
     * stored schedule directly.
     */
    public static ArrayList<Schedule> getList(int listType)
    {
        switch(listType)
        {
            case 1:
            {
                return DeviceState.getInstance().mondaySchedules;
            }
            case 2:
            {
                return DeviceState.getInstance().tuesdaySchedules;
            }
            case 7:
            {
                return DeviceState.getInstance().sundaySchedules;
            }
            case 5:
            {
                return DeviceState.getInstance().fridaySchedules;
            }
            case 4:
            {
                return DeviceState.getInstance().thursdaySchedules;
            }
            case 3:
            {
                return DeviceState.getInstance().wednesdaySchedules;
            }
            default:
            {
                return DeviceState.getInstance().saturdaySchedules;
            }
        }
    }

    /**
     * Each entry becomes five characters: table characters for start hour, start minute, end hour
     * and end minute, then '1' or '0' for active. Entries are joined with '-', so two entries give
     * 11 characters and an empty list gives an empty string. Hour and minute are read through the
     * default Calendar, so the local time zone decides them.
     */
    public static String formatEntries(final ArrayList<Schedule> list)
    {
        String result = "";
        final int size = list.size();
        for(int i = 0; i < size; i++)
        {
            final Schedule item = list.get(i);
            final boolean enabled = item.isActive();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis( item.getStartTime() );
            int start1 = cal.get(Calendar.HOUR_OF_DAY);
            int start2 = cal.get(Calendar.MINUTE);
            cal.setTimeInMillis( item.getEndTime() );
            int end1 = cal.get(Calendar.HOUR_OF_DAY);
            int end2 = cal.get(Calendar.MINUTE);
            if(i != 0) { result += "-"; }
            result += String.valueOf( indexToChar(start1) ) + String.valueOf( indexToChar(start2) )
                    + String.valueOf( indexToChar(end1) ) + String.valueOf( indexToChar(end2) );

            result += (enabled ? "1" : "0");
        }
        return result;
    }

    /**
     * Splits a string of '1' and '0' minute flags into consecutive runs. Each run becomes one
     * ValueFlag labelled "HH:mm:ss ~ HH:mm:ss" with an inclusive end and flagged with whether the
     * run is on. The input needs at least one character, and a single character returns an empty
     * list.
     */
    public static ArrayList<ValueFlag> decodeRanges(String bitSetRepresentation)
    {
        // Length of the current run, counting the minute that opened it.
        long minutesUntil2500MinBack = 1;

        // Bit value of the current run; it changes only when a run is closed.
        boolean true_bool = false;

        long currentTime = 0; //minutes
        if(bitSetRepresentation.charAt(0) == '1') {true_bool = true;}
        boolean inARange = true_bool;
        long startTime = currentTime;

        String set1 = "";

        DateFormat sdfFromSystem = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        ArrayList<ValueFlag> ranges = new ArrayList<ValueFlag>();

        // Example: "1110" followed by zeros closes the first run at i = 3 with length 3, so
        // endTime is 3 and the label is 00:00:00 ~ 00:02:59, flagged on. The '0' at i = 3 then
        // opens the next run with length 1.
        for(int i = 1; i < bitSetRepresentation.length(); i++)
        {
            boolean currentBit = (bitSetRepresentation.charAt(i) == '1');
            // The last index always closes the run and is not counted in it. A run that reaches
            // the end of a 1440-character string therefore stops at minute 1439, and the 23:59
            // branch below keeps 23:59 as its end instead of stepping back.
            if ( currentBit == true_bool && i != (bitSetRepresentation.length()-1))
            {
                minutesUntil2500MinBack++;
            }
            else
            {
                boolean returnAfterShift = false;
                long endTime = currentTime + minutesUntil2500MinBack;

                // startTime and endTime are minute counts, and endTime is exclusive, so each
                // branch below turns it into the last minute of the run.
                int h1 = (int) (startTime / 60);//60 minutes in an hour
                int m1 = (int) (startTime % 60);

                int h2 = (int)(endTime / 60);
                int m2 = (int)(endTime % 60);

                //if the end time falls on a full hour, step back to the previous minute
                if(m2 == 0)
                {
                    // Example: endTime 60 becomes 00:59 here, where a plain decrement would give
                    // minute -1.
                    h2--;
                    m2 = 59;
                }
                else if(m2 == 59 && h2 == 23)
                {
                    //a change in the last minute of the day gets its own range
                    if(currentBit != true_bool)
                    {
                        // Example: a run of zeros over minutes 0 to 1438 followed by a '1' arrives
                        // with endTime 1439. It is shown as ending 23:58:59, and the '1' minute is
                        // added separately below.
                        m2--;
                        returnAfterShift = true;
                    }
                }
                else
                {
                    m2--;
                }

                // Only hour, minute and second are set on today's date. The pattern prints just
                // the time, so the date never reaches the label.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, h1);
                cal.set(Calendar.MINUTE, m1);
                cal.set(Calendar.SECOND, 0);
                set1 = "" + sdfFromSystem.format( new Date( cal.getTimeInMillis() ));
                set1 += " ~ ";
                cal.set(Calendar.HOUR_OF_DAY, h2);
                cal.set(Calendar.MINUTE, m2);
                cal.set(Calendar.SECOND, 59);
                set1 += sdfFromSystem.format( new Date( cal.getTimeInMillis() ));

                ranges.add( new ValueFlag(set1, inARange) );

                inARange = !inARange;

                // startTime and currentTime advance together by the length of the closed run.
                startTime = currentTime + minutesUntil2500MinBack;
                currentTime += minutesUntil2500MinBack;

                if(returnAfterShift)
                {
                    // This is added after inARange has flipped, so the final minute carries the
                    // opposite flag of the run just closed.
                    ranges.add( new ValueFlag("23:59:00 ~ 23:59:59", inARange) );
                }

                // The bit that closed the run opens the next one, counted as one minute.
                true_bool = currentBit;
                minutesUntil2500MinBack = 1;
            }
        }
        return ranges;
    }

    public static String hexToBinary(String hexVal)
    {
        String returnVal = "";
        for (int i = 0; i < hexVal.length(); i++)
        {
            // Each hex digit expands to four bits, highest first, which reverses encodeSchedule:
            // "A" gives "1010", and 360 digits give 1440 characters. A character that is not hex
            // makes parseInt throw NumberFormatException.
            int j = Integer.parseInt("" + hexVal.charAt(i), 16);

            returnVal += (j & 8) != 0 ? '1' : '0';
            returnVal += (j & 4) != 0 ? '1' : '0';
            returnVal += (j & 2) != 0 ? '1' : '0';
            returnVal += (j & 1) != 0 ? '1' : '0';
        }
        return returnVal;
    }

    public static void flushList(int listType)
    {
        // Every list type takes the same path: storeBitmap rebuilds the day's bitmap from its
        // current list. A null list leaves the stored bitmap untouched.
        switch(listType)
        {
            case 1:
            {
                ScheduleUtils.storeBitmap(getList(listType), listType);
                break;
            }
            case 2:
            {
                ScheduleUtils.storeBitmap(getList(listType), listType);
                break;
            }
            case 7:
            {
                ScheduleUtils.storeBitmap(getList(listType), listType);
                break;
            }
            case 5:
            {
                ScheduleUtils.storeBitmap(getList(listType), listType);
                break;
            }
            case 4:
            {
                ScheduleUtils.storeBitmap(getList(listType), listType);
                break;
            }
            case 3:
            {
                ScheduleUtils.storeBitmap(getList(listType), listType);
                break;
            }
            default:
            {
                ScheduleUtils.storeBitmap(getList(listType), listType);
                break;
            }
        }
    }

    public static void storeBitmap(ArrayList<Schedule> list, int listType)
    {
        if(list == null) { return; }

        // Pads 0 to width 1440 with spaces, giving 1439 spaces and a trailing '0'. encodeSchedule
        // and decodeRanges count only '1' as on, so every unmarked minute reads as off.
        String buffer = String.format("%1440d", 0);
        StringBuffer schedule = new StringBuffer(buffer); //minutes in a day


        for(int i = 0; i < list.size(); i++)
        {
            final Schedule item = list.get(i);
            int min_start = ViewHelper.getMinuteOfDay(item.getStartTime());
            int min_end = ViewHelper.getMinuteOfDay(item.getEndTime());
            if(min_end == 0){min_end = 1440;} //an end at midnight means the end of the day
            final boolean enabled = item.isActive();
            // Inactive entries leave the bitmap unchanged.
            if(!enabled)
            {
                continue;
            }
            // Marks minutes from start up to but not including end. For example, 08:00 to 09:30
            // sets positions 480 to 569. An entry whose start is not before its end, such as 22:00
            // to 02:00 (1320 to 120), marks nothing. Overlapping entries just mark the same
            // positions again.
            while(min_start < min_end && min_start < schedule.length())
            {
                schedule.setCharAt(min_start, '1');
                min_start++;
            }
        }

        // The finished bitmap replaces the day's field, using the same weekday mapping as getList.
        switch(listType)
        {
            case 1:
            {
                DeviceState.getInstance().mondayMinutes = schedule.toString();
                break;
            }
            case 2:
            {
                DeviceState.getInstance().tuesdayMinutes = schedule.toString();
                break;
            }
            case 7:
            {
                DeviceState.getInstance().sundayMinutes = schedule.toString();
                break;
            }
            case 5:
            {
                DeviceState.getInstance().fridayMinutes = schedule.toString();
                break;
            }
            case 4:
            {
                DeviceState.getInstance().thursdayMinutes = schedule.toString();
                break;
            }
            case 3:
            {
                DeviceState.getInstance().wednesdayMinutes = schedule.toString();
                break;
            }
            default:
            {
                DeviceState.getInstance().saturdayMinutes = schedule.toString();
            }
        }
    }

    //schedule value used when no valid bitmap is present
    public static String buildSchedulePayloadEmpty()
    {
        StringBuffer schedule = new StringBuffer(360);
        schedule.replace(0, (360), "0");
        return schedule.toString();
    }


    public static void removeEntry(int listType, Schedule schedule)
    {
        ArrayList<Schedule> list = null;
        // Every branch resolves the list through getList. A null list throws at the size call
        // below.
        switch(listType)
        {
            case 1:
            {
                list = getList(listType);
                break;
            }
            case 2:
            {
                list = getList(listType);
                break;
            }
            case 7:
            {
                list = getList(listType);
                break;
            }
            case 5:
            {
                list = getList(listType);
                break;
            }
            case 4:
            {
                list = getList(listType);
                break;
            }
            case 3:
            {
                list = getList(listType);
                break;
            }
            default:
            {
                list = getList(listType);
            }
        }

        int index = -1;
        for(int i = 0; i < list.size(); i++)
        {
            // Compares the raw start, end and active values, and removes only the first hit.
            if( list.get(i).getStartTime() == schedule.getStartTime() &&
                    list.get(i).getEndTime() == schedule.getEndTime() &&
                    list.get(i).isActive() == schedule.isActive())
            {
                index = i;
                break;
            }
        }
        if(index != -1 && index < list.size())
        {
            list.remove(index);
        }
        // Writes the same list object back, which was already the stored list.
        setList(listType, list);
    }

    /**
     * Sets the enabled flag that buildSchedulePayload sends as the day's switch value.
     */
    public static void setFlag(int listType, boolean enabled)
    {
        switch(listType)
        {
            case 1:
            {
                DeviceState.getInstance().mondayEnabled = enabled;
                break;
            }
            case 2:
            {
                DeviceState.getInstance().tuesdayEnabled = enabled;
                break;
            }
            case 7:
            {
                DeviceState.getInstance().sundayEnabled = enabled;
                break;
            }
            case 5:
            {
                DeviceState.getInstance().fridayEnabled = enabled;
                break;
            }
            case 4:
            {
                DeviceState.getInstance().thursdayEnabled = enabled;
                break;
            }
            case 3:
            {
                DeviceState.getInstance().wednesdayEnabled = enabled;
                break;
            }
            default:
            {
                DeviceState.getInstance().saturdayEnabled = enabled;
            }
        }
    }

    /**
     * Stores the given reference itself, so later changes to list show up in DeviceState. A null
     * list is accepted, but later makes addEntry and buildSchedulePayload fail for that day.
     */
    public static void setList(int listType, ArrayList<Schedule> list)
    {
        switch(listType)
        {
            case 1:
            {
                DeviceState.getInstance().mondaySchedules = list;
                break;
            }
            case 2:
            {
                DeviceState.getInstance().tuesdaySchedules = list;
                break;
            }
            case 7:
            {
                DeviceState.getInstance().sundaySchedules = list;
                break;
            }
            case 5:
            {
                DeviceState.getInstance().fridaySchedules = list;
                break;
            }
            case 4:
            {
                DeviceState.getInstance().thursdaySchedules = list;
                break;
            }
            case 3:
            {
                DeviceState.getInstance().wednesdaySchedules = list;
                break;
            }
            default:
            {
                DeviceState.getInstance().saturdaySchedules = list;
            }
        }
    }

    /**
     * Reverses formatEntries. Each '-' separated token supplies start hour, start minute, end hour
     * and end minute through charToIndex, with the active flag in its fifth character; characters
     * after the fifth are ignored. An empty string gives one empty token, which is skipped, so the
     * result is an empty list.
     */
    public static ArrayList<Schedule> parseEntries(String result)
    {
        if(result == null) { return null; }

        String[] rangesParsed = result.split("-");
        if(rangesParsed == null) { return null; }
        final int rangesCount = rangesParsed.length;

        ArrayList<Schedule> ranges = new ArrayList<Schedule>();
        for(int i = 0; i < rangesCount; i++)
        {
            String parsed = rangesParsed[i];
            if( parsed.length() < 5 ) { continue; } //skip tokens that are too short

            int hour1 = charToIndex( parsed.charAt(0) );
            int min1 = charToIndex( parsed.charAt(1) );
            int hour2 = charToIndex( parsed.charAt(2) );
            int min2 = charToIndex( parsed.charAt(3) );
            boolean schedActive = ( parsed.charAt(4) == '1' ? true : false );

            // Only hour and minute are set on the current time, so both values keep today's date
            // and the current seconds and milliseconds. An end earlier than the start is kept as
            // given.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour1);
            cal.set(Calendar.MINUTE, min1);
            long val1 = cal.getTimeInMillis();
            cal.set(Calendar.HOUR_OF_DAY, hour2);
            cal.set(Calendar.MINUTE, min2);
            long val2 = cal.getTimeInMillis();

            Schedule entry = new Schedule( val1 , val2 , schedActive);
            ranges.add(entry);
        }
        return ranges;
    }

}
