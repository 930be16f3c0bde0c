/*
 * Plain mutable state for a history chart, plus the axis layout derived from it. The setters store
 * values without checks. getXRowCount, getXUnit and getXRowTextArray all index a four-entry table
 * by displayMode, so a mode outside 0 to 3 throws ArrayIndexOutOfBoundsException. The axis follows
 * the shown period, not the selected one.
 */
package app.state;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * Where a history chart stands: the selected and the shown period (0 day, 1 week, 2 month, 3
 * year), the page and time shown, the end of the last requested range per period, and the X axis
 * that goes with the shown period.
 */
public class FormState {

    private long currentTime;
    private int pageIndex;
    private int displayMode;
    private int selectedMode;
    private long endTime;
    private int rangeCount;
    private long lastDayTime;
    private long lastWeekTime;
    private long lastMonthTime;
    private long lastYearTime;

    public long getCurrentTime() { return currentTime; }
    public void setCurrentTime(long currentTime) { this.currentTime = currentTime; }
    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public int getDisplayMode() { return displayMode; }
    public void setDisplayMode(int displayMode) { this.displayMode = displayMode; }
    public int getSelectedMode() { return selectedMode; }
    public void setSelectedMode(int selectedMode) { this.selectedMode = selectedMode; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    /**
     * The number of periods in the last requested range; -1 for a default window.
     */
    public int getRangeCount() { return rangeCount; }
    public void setRangeCount(int rangeCount) { this.rangeCount = rangeCount; }
    public long getLastDayTime() { return lastDayTime; }
    public void setLastDayTime(long lastDayTime) { this.lastDayTime = lastDayTime; }
    public long getLastWeekTime() { return lastWeekTime; }
    public void setLastWeekTime(long lastWeekTime) { this.lastWeekTime = lastWeekTime; }
    public long getLastMonthTime() { return lastMonthTime; }
    public void setLastMonthTime(long lastMonthTime) { this.lastMonthTime = lastMonthTime; }
    public long getLastYearTime() { return lastYearTime; }
    public void setLastYearTime(long lastYearTime) { this.lastYearTime = lastYearTime; }

    /**
     * One column per value of a page: 24 hours, 7 days (Sunday first), 31 days or 12 months.
     */
    public int getXRowCount() {
        // For example, displayMode 2 gives 31 columns even when the month is shorter.
        return new int[] {24, 7, 31, 12}[displayMode];
    }

    /**
     * Eight rows, the seven value labels between them.
     */
    public int getYRowCount() {
        return 8;
    }

    public String getXUnit() {
        // Week mode has no unit because its columns carry day names instead of numbers.
        return new String[] {"(h)", "", "(d)", "(m)"}[displayMode];
    }

    /**
     * Null for hours, which are labelled by their index.
     */
    public String[] getXRowTextArray() {
        if (displayMode == 0) return null;
        // getShortWeekdays returns eight entries, with index 0 unused and Sunday at 1. Copying
        // indexes 1 to 7 gives the seven names, Sunday first, in the default locale.
        if (displayMode == 1) return Arrays.copyOfRange(DateFormatSymbols.getInstance().getShortWeekdays(), 1, 8);
        // Days and months count from 1: month mode gives "1" to "12", and day mode gives "1" to
        // "31".
        String[] texts = new String[getXRowCount()];
        for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(i + 1);
        return texts;
    }
}
