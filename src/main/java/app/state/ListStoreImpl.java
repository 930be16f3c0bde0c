package app.state;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Keeps four independent row lists (items, events, pending, groups) plus timing fields that only
 * their setters change. The list getters return the live lists, so edits made through them change
 * this store.
 */
public class ListStoreImpl implements ListStore {

    private long lastTime;
    private long lastCount;
    private long startLow;
    private long startHigh;
    private long rangeStart;
    private long rangeEnd;
    private long endLow;
    private long endHigh;
    private long offsetStart;
    private long offsetEnd;
    private int mode;
    private BigDecimal zero = BigDecimal.ZERO,
            minValue = zero,
            maxValue = minValue;
    private long lastIndex;
    private long lastSize;
    private ArrayList<ArrayList<Float>> items = new ArrayList<>();
    private ArrayList<ArrayList<Float>> events = new ArrayList<>();
    private ArrayList<ArrayList<Float>> pending = new ArrayList<>();
    private ArrayList<ArrayList<Float>> groups = new ArrayList<>();


    /**
     * size() returns this value, which only setCount changes. Adding or removing rows leaves it as
     * it is.
     */
    private int count = 0;

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setLastCount(long lastCount) {
        this.lastCount = lastCount;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStartTimes(long low, long high) {
        this.startLow = low;
        this.startHigh = high;
    }

    /**
     * Stored as given, with no check that rangeStart <= rangeEnd.
     */
    public void setRange(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public void setEndTimes(long low, long high) {
        this.endLow = low;
        this.endHigh = high;
    }

    public void setOffsets(long offsetStart, long offsetEnd) {
        this.offsetStart = offsetStart;
        this.offsetEnd = offsetEnd;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastIndex(long lastIndex) {
        this.lastIndex = lastIndex;
    }

    public void setLastSize(long lastSize) {
        this.lastSize = lastSize;
    }

    @Override
    public void addItem(ArrayList<Float> newItem) {
        this.events.add(newItem);
    }

    @Override
    public int size() {
        return count;
    }


    @Override
    public void removeLast(int position) {
        if (this.pending.size() > position) {
            this.pending.remove(position);
        }
    }

    @Override
    public void insertEvent(int position, ArrayList<Float> newItem) {
        // A position inside the list inserts there. Any other position appends: position 5 on a
        // 3-row list lands at index 3. A negative position throws.
        if (this.items.size() > position) {
            this.items.add(position, newItem);
        } else {
            this.items.add(newItem);
        }
    }

    @Override
    public long[] getRange() {
        // A new array on every call, so writing into it does not change the stored range.
        return new long[]{rangeStart, rangeEnd};
    }

    @Override
    public ArrayList<ArrayList<Float>> getGroups() {
        // Live list, not a copy.
        return groups;
    }

    @Override
    public void removeGroup(int position) {
        if (this.groups.size() > position) {
            this.groups.remove(position);
        }
    }

    @Override
    public void addNew(ArrayList<Float> newItem) {
        this.items.add(newItem);
    }

    @Override
    public void insertGroup(int position, ArrayList<Float> newItem) {
        if (this.groups.size() > position) {
            this.groups.add(position, newItem);
        } else {
            this.groups.add(newItem);
        }
    }

    @Override
    public void insertPending(int position, ArrayList<Float> newItem) {
        if (this.pending.size() > position) {
            this.pending.add(position, newItem);
        } else {
            this.pending.add(newItem);
        }
    }

    @Override
    public int getCount() {
        return this.mode;
    }

    @Override
    public void removeEvent(int position) {
        if (this.events.size() > position) {
            this.events.remove(position);
        }
    }

    @Override
    public ArrayList<ArrayList<Float>> getEvents() {
        return events;
    }

    @Override
    public void removeItem(int position) {
        if (this.items.size() > position) {
            this.items.remove(position);
        }
    }

    @Override
    public void addPending(ArrayList<Float> newItem) {
        this.pending.add(newItem);
    }

    @Override
    public ArrayList<ArrayList<Float>> getItems() {
        return items;
    }

    @Override
    public void insertEventAt(int position, ArrayList<Float> newItem) {
        if (this.events.size() > position) {
            this.events.add(position, newItem);
        } else {
            this.events.add(newItem);
        }
    }

    @Override
    public ArrayList<ArrayList<Float>> getPending() {
        return pending;
    }

    @Override
    public void addGroup(ArrayList<Float> newItem) {
        this.groups.add(newItem);
    }

    public long getLastTime() {

        return lastTime;
    }

    public long getLastCount() {
        return lastCount;
    }

    /**
     * Returns a new array holding low then high, in the order setStartTimes received them.
     */
    public long[] getStartTimes() {
        return new long[]{startLow, startHigh};
    }

    public long[] getRangeTimes() {
        return new long[]{endLow, endHigh};
    }

    public long[] getOffsets() {
        return new long[]{offsetStart, offsetEnd};
    }

    public long getLastIndex() {
        return lastIndex;
    }

    public long getLastSize() {
        return lastSize;
    }
}
