/*
 * Contract for a chart data store with four series (day, week, month and year), each a list of
 * float lists. Each period also has a start/end range, set as a pair and read back as a
 * two-element array, and a last request time. A mode and a range count are kept alongside. Both
 * implementations in this document check the index before removing and append when an insert index
 * is past the end.
 */
package app.model;

import java.util.ArrayList;

/**
 * Holds four series of float lists, four start/end ranges and last request times.
 */
public interface ChartStore {

	/**
	 * Returns {start, end} as last passed to setDayRange.
	 */
	long[] getDayRange();

	void removeFromWeekSeries(int index);

	void removeFromMonthSeries(int index);

	long getLastYearTime();

	void setDayRange(long startIndex, long endIndex);

	void insertIntoWeekSeries(int index, ArrayList<Float> series);

	ArrayList<ArrayList<Float>> getMonthSeries();

	void setMonthRange(long startIndex, long endIndex);

	ArrayList<ArrayList<Float>> getYearSeries();

	void setLastMonthTime(long lastMonthTime);

	void setLastWeekTime(long lastWeekTime);

	void removeFromYearSeries(int index);

	void setMode(int mode);

	long[] getYearRange();

	void setLastDayTime(long lastDayTime);

	void addToWeekSeries(ArrayList<Float> series);

	/**
	 * Stores the value that getLastYearTime returns.
	 */
	void setLastYearTime(long avg);

	void removeFromDaySeries(int index);

	void addToMonthSeries(ArrayList<Float> series);

	ArrayList<ArrayList<Float>> getDaySeries();

	void insertIntoYearSeries(int index, ArrayList<Float> series);

	void insertIntoDaySeries(int index, ArrayList<Float> series);

	void addToDaySeries(ArrayList<Float> series);

	ArrayList<ArrayList<Float>> getWeekSeries();

	void addToYearSeries(ArrayList<Float> series);

	long getLastDayTime();

	long[] getWeekRange();

	void insertIntoMonthSeries(int index, ArrayList<Float> series);

	void setWeekRange(long startIndex, long endIndex);

	int getMode();

	int getRangeCount();

	long getLastMonthTime();

	long getLastWeekTime();

	void setRangeCount(int rangeCount);

	void setYearRange(long startIndex, long endIndex);

	long[] getMonthRange();
}
