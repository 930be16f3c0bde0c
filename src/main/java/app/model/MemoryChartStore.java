/*
 * In-memory ChartStore that keeps four series lists, four start/end ranges, the last request time
 * for each period, a mode and a range count. The series lists are created with the object, so the
 * getters never return null. Those getters hand out the live lists, so a caller's changes to them
 * change the store. The range getters build a fresh two-element array on every call, so writing
 * into it does not alter the stored range.
 */
package app.model;

import java.util.ArrayList;

public class MemoryChartStore implements ChartStore {

	private long lastYearTime;
	private long dayRangeStart;
	private long dayRangeEnd;
	private long weekRangeStart;
	private long weekRangeEnd;
	private long yearRangeStart;
	private long yearRangeEnd;
	private long monthRangeStart;
	private long monthRangeEnd;
	/**
	 * Each inner list is one float series; the outer list orders them by index for insert and
	 * remove.
	 */
	private ArrayList<ArrayList<Float>> daySeries=new ArrayList<ArrayList<Float>>();
	private ArrayList<ArrayList<Float>> weekSeries=new ArrayList<ArrayList<Float>>();
	private ArrayList<ArrayList<Float>> monthSeries=new ArrayList<ArrayList<Float>>();
	private ArrayList<ArrayList<Float>> yearSeries=new ArrayList<ArrayList<Float>>();
	private int rangeCount;
	private long lastDayTime;
	private long lastMonthTime;
	private long lastWeekTime;
	/**
	 * Explicitly 0, the same value an int field gets by default.
	 */
	private int mode=0;

	@Override
	public void setRangeCount(int rangeCount) {
		this.rangeCount=rangeCount;
	}

	@Override
	public void setDayRange(long startIndex, long endIndex) {
		this.dayRangeStart=startIndex;
		this.dayRangeEnd=endIndex;
	}

	@Override
	public void setWeekRange(long startIndex, long endIndex) {
		this.weekRangeStart=startIndex;
		this.weekRangeEnd=endIndex;		
	}

	@Override
	public long getLastDayTime() {
		return lastDayTime;
	}

	@Override
	public long getLastMonthTime() {
		return lastMonthTime;
	}

	@Override
	public void setYearRange(long startIndex, long endIndex) {
		this.yearRangeStart=startIndex;
		this.yearRangeEnd=endIndex;	
	}

	/**
	 * The parameter is stored as lastYearTime unchanged.
	 */
	@Override
	public void setLastYearTime(long avg) {
		this.lastYearTime=avg;		
	}

	@Override
	public long[] getWeekRange() {
		// Index 0 is the start and index 1 the end, as passed to setWeekRange.
		return new long[]{weekRangeStart, weekRangeEnd};
	}

	@Override
	public void setLastDayTime(long lastDayTime) {
		this.lastDayTime=lastDayTime;		
	}

	@Override
	public long[] getDayRange() {
		return new long[]{dayRangeStart, dayRangeEnd};
	}

	@Override
	public void addToWeekSeries(ArrayList<Float> e) {
		weekSeries.add(e);
		
	}

	@Override
	public int getMode() {
		return mode;
	}

	@Override
	public void removeFromMonthSeries(int index) {
		// An index equal to or past the size is ignored; a negative index reaches ArrayList.remove
		// and throws IndexOutOfBoundsException.
		if ( monthSeries.size()>index )
			monthSeries.remove(index);		
	}

	@Override
	public void insertIntoDaySeries(int index, ArrayList<Float> element) {
		// An index below the size inserts there and shifts later entries; otherwise the series is
		// appended. For example, with 3 entries, index 1 puts the list second, while index 7
		// places it last at position 3.
		if ( daySeries.size()>index )
			daySeries.add(index, element);
		else
			daySeries.add(element);
	}

	@Override
	public long[] getMonthRange() {
		return new long[]{monthRangeStart, monthRangeEnd};
	}

	@Override
	public ArrayList<ArrayList<Float>> getYearSeries() {
		// Returns the live list, not a copy.
		return yearSeries;
	}

	@Override
	public void removeFromYearSeries(int index) {
		if ( yearSeries.size()>index )
			yearSeries.remove(index);
		
	}

	@Override
	public void addToDaySeries(ArrayList<Float> e) {
		daySeries.add(e);
		
	}

	@Override
	public void insertIntoYearSeries(int index, ArrayList<Float> element) {
		if ( yearSeries.size()>index )
			yearSeries.add(index, element);
		else
			yearSeries.add(element);		
	}

	@Override
	public void insertIntoMonthSeries(int index, ArrayList<Float> element) {
		if ( monthSeries.size()>index )
			monthSeries.add(index, element);
		else
			monthSeries.add(element);
		
	}

	@Override
	public int getRangeCount() {
		return rangeCount;
	}

	@Override
	public void removeFromWeekSeries(int index) {
		if ( weekSeries.size()>index )
			weekSeries.remove(index);		
	}

	@Override
	public ArrayList<ArrayList<Float>> getWeekSeries() {
		return weekSeries;
	}

	@Override
	public void removeFromDaySeries(int index) {
		if ( daySeries.size()>index )
			daySeries.remove(index);
		
	}

	@Override
	public void addToMonthSeries(ArrayList<Float> e) {
		monthSeries.add(e);		
	}

	@Override
	public ArrayList<ArrayList<Float>> getDaySeries() {
		return daySeries;
	}

	@Override
	public void insertIntoWeekSeries(int index, ArrayList<Float> element) {
		if ( weekSeries.size()>index )
			weekSeries.add(index, element);
		else
			weekSeries.add(element);
		
	}

	@Override
	public ArrayList<ArrayList<Float>> getMonthSeries() {
		return monthSeries;
	}

	@Override

	public void addToYearSeries(ArrayList<Float> e) {
		yearSeries.add(e);
		
	}

	@Override
	public long getLastYearTime() {
		return lastYearTime;
	}

	@Override
	public void setMonthRange(long startIndex, long endIndex) {
		this.monthRangeStart=startIndex;
		this.monthRangeEnd=endIndex;
	}

	@Override
	public void setLastMonthTime(long lastMonthTime) {
		this.lastMonthTime=lastMonthTime;
	}

	@Override
	public void setLastWeekTime(long lastWeekTime) {
		this.lastWeekTime=lastWeekTime;
	}

	@Override
	public long[] getYearRange() {
		return new long[]{yearRangeStart, yearRangeEnd};
	}

	@Override
	public long getLastWeekTime() {
		return lastWeekTime;
	}

	@Override
	public void setMode(int mode) {
		this.mode=mode;
	}

}
