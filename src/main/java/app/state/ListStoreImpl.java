/*
 * Stores each series row by reference, so later edits to a list passed in show up in the store.
 * Indexed inserts append when the position is at or past the end, and indexed removes do nothing
 * there. Negative positions pass both guards and reach ArrayList, which throws
 * IndexOutOfBoundsException. Range getters build a new array on each call, so writing into one
 * leaves the store unchanged.
 */
package app.state;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Keeps four independent row lists (daySeries, weekSeries, monthSeries, yearSeries) plus timing
 * fields that only their setters change. The list getters return the live lists, so edits made
 * through them change this store.
 */
public class ListStoreImpl implements ListStore {

    /**
     * Changed only through the setLast*Time setters and read back by the matching getters; no
     * series operation updates these fields.
     */
    private long lastDayTime;
    private long lastMonthTime;
    private long dayRangeStart;
    private long dayRangeEnd;
    private long monthRangeStart;
    private long monthRangeEnd;
    private long weekRangeStart;
    private long weekRangeEnd;
    private long yearRangeStart;
    private long yearRangeEnd;
    /**
     * Changed only by setRangeCount. It is not the size of any series and does not change when
     * rows are added or removed.
     */
    private int rangeCount;
    /**
     * Initializers run in declaration order, so minValue copies zero and maxValue copies minValue,
     * leaving all three as BigDecimal.ZERO.
     */
    private BigDecimal zero = BigDecimal.ZERO,
            minValue = zero,
            maxValue = minValue;
    private long lastWeekTime;
    private long lastYearTime;
    /**
     * Created once and never replaced, so a list returned by a getter stays this store's live list
     * for the object's lifetime.
     */
    private ArrayList<ArrayList<Float>> daySeries = new ArrayList<>();
    private ArrayList<ArrayList<Float>> monthSeries = new ArrayList<>();
    private ArrayList<ArrayList<Float>> weekSeries = new ArrayList<>();
    private ArrayList<ArrayList<Float>> yearSeries = new ArrayList<>();


    /**
     * getPeriod() returns this value, which only setPeriod changes. Adding or removing rows leaves
     * it as it is.
     */
    private int period = 0;

    public void setLastDayTime(long lastDayTime) {
        this.lastDayTime = lastDayTime;
    }

    public void setLastMonthTime(long lastMonthTime) {
        this.lastMonthTime = lastMonthTime;
    }

    public void setRangeCount(int rangeCount) {
        this.rangeCount = rangeCount;
    }

    /**
     * Has no ordering check: setDayRange(50, 10) stores start 50 and end 10.
     */
    public void setDayRange(long low, long high) {
        this.dayRangeStart = low;
        this.dayRangeEnd = high;
    }

    /**
     * Stored as given, with no check that monthRangeStart <= monthRangeEnd.
     */
    public void setMonthRange(long monthRangeStart, long monthRangeEnd) {
        this.monthRangeStart = monthRangeStart;
        this.monthRangeEnd = monthRangeEnd;
    }

    public void setWeekRange(long low, long high) {
        this.weekRangeStart = low;
        this.weekRangeEnd = high;
    }

    public void setYearRange(long yearRangeStart, long yearRangeEnd) {
        this.yearRangeStart = yearRangeStart;
        this.yearRangeEnd = yearRangeEnd;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setLastWeekTime(long lastWeekTime) {
        this.lastWeekTime = lastWeekTime;
    }

    public void setLastYearTime(long lastYearTime) {
        this.lastYearTime = lastYearTime;
    }

    @Override
    public void addToMonthSeries(ArrayList<Float> newItem) {
        // Appends at the end. Null rows and the same row added twice are both accepted, because
        // ArrayList allows both.
        this.monthSeries.add(newItem);
    }

    @Override
    public int getPeriod() {
        return period;
    }


    @Override
    public void removeFromWeekSeries(int position) {
        // Removes only positions below the size: with three rows, positions 3 and 7 do nothing.
        // The int parameter selects ArrayList.remove(int), which removes by index, not by value.
        if (this.weekSeries.size() > position) {
            this.weekSeries.remove(position);
        }
    }

    @Override
    public void insertIntoDaySeries(int position, ArrayList<Float> newItem) {
        // Inserts in place when position < size and shifts later rows up; otherwise it appends.
        // With two rows, position 5 puts the item at index 2, not 5.
        if (this.daySeries.size() > position) {
            this.daySeries.add(position, newItem);
        } else {
            this.daySeries.add(newItem);
        }
    }

    @Override
    public long[] getMonthRange() {
        return new long[]{monthRangeStart, monthRangeEnd};
    }

    @Override
    public ArrayList<ArrayList<Float>> getYearSeries() {
        return yearSeries;
    }

    @Override
    public void removeFromYearSeries(int position) {
        // Same guard as removeFromWeekSeries: positions at or past the end are ignored.
        if (this.yearSeries.size() > position) {
            this.yearSeries.remove(position);
        }
    }

    @Override
    public void addToDaySeries(ArrayList<Float> newItem) {
        this.daySeries.add(newItem);
    }

    @Override
    public void insertIntoYearSeries(int position, ArrayList<Float> newItem) {
        // Same fallback as insertIntoDaySeries. A position equal to the size also appends, which
        // gives the same result as inserting at that size.
        if (this.yearSeries.size() > position) {
            this.yearSeries.add(position, newItem);
        } else {
            this.yearSeries.add(newItem);
        }
    }

    @Override
    public void insertIntoWeekSeries(int position, ArrayList<Float> newItem) {
        // Same fallback as insertIntoDaySeries.
        if (this.weekSeries.size() > position) {
            this.weekSeries.add(position, newItem);
        } else {
            this.weekSeries.add(newItem);
        }
    }

    @Override
    public int getRangeCount() {
        return this.rangeCount;
    }

    @Override
    public void removeFromMonthSeries(int position) {
        if (this.monthSeries.size() > position) {
            this.monthSeries.remove(position);
        }
    }

    @Override
    public ArrayList<ArrayList<Float>> getMonthSeries() {
        return monthSeries;
    }

    @Override
    public void removeFromDaySeries(int position) {
        if (this.daySeries.size() > position) {
            this.daySeries.remove(position);
        }
    }

    @Override
    public void addToWeekSeries(ArrayList<Float> newItem) {
        this.weekSeries.add(newItem);
    }

    @Override
    public ArrayList<ArrayList<Float>> getDaySeries() {
        return daySeries;
    }

    @Override
    public void insertIntoMonthSeries(int position, ArrayList<Float> newItem) {
        // Same fallback as insertIntoDaySeries.
        if (this.monthSeries.size() > position) {
            this.monthSeries.add(position, newItem);
        } else {
            this.monthSeries.add(newItem);
        }
    }

    @Override
    public ArrayList<ArrayList<Float>> getWeekSeries() {
        return weekSeries;
    }

    @Override
    public void addToYearSeries(ArrayList<Float> newItem) {
        this.yearSeries.add(newItem);
    }

    public long getLastDayTime() {

        return lastDayTime;
    }

    public long getLastMonthTime() {
        return lastMonthTime;
    }

    /**
     * Returns a new array holding low then high, in the order setDayRange received them.
     */
    public long[] getDayRange() {
        return new long[]{dayRangeStart, dayRangeEnd};
    }

    /**
     * Not declared in ListStore, so a caller must hold a ListStoreImpl reference to read week or
     * year ranges.
     */
    public long[] getWeekRange() {
        return new long[]{weekRangeStart, weekRangeEnd};
    }

    public long[] getYearRange() {
        return new long[]{yearRangeStart, yearRangeEnd};
    }

    /**
     * Returns the value last passed to setLastWeekTime, or 0 if it was never set.
     */
    public long getLastWeekTime() {
        return lastWeekTime;
    }

    public long getLastYearTime() {
        return lastYearTime;
    }
}
