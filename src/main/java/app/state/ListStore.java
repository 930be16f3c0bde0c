/*
 * Contract for four row series (day, week, month, year), each a list of Float lists, with add,
 * indexed insert, indexed remove and a getter for each. It also exposes the period, the range
 * count, and day and month ranges as two-element long arrays; week and year ranges are not part of
 * it.
 */
package app.state;

import java.util.ArrayList;

public interface ListStore {
    void removeFromWeekSeries(int index);
    void insertIntoDaySeries(int index, ArrayList<Float> item);
    long[] getMonthRange();
    ArrayList<ArrayList<Float>> getYearSeries();
    void removeFromYearSeries(int index);
    void addToDaySeries(ArrayList<Float> item);
    void insertIntoYearSeries(int index, ArrayList<Float> item);
    void insertIntoWeekSeries(int index, ArrayList<Float> item);
    int getRangeCount();
    void removeFromMonthSeries(int index);
    ArrayList<ArrayList<Float>> getMonthSeries();
    void removeFromDaySeries(int index);
    void addToWeekSeries(ArrayList<Float> item);
    ArrayList<ArrayList<Float>> getDaySeries();
    void insertIntoMonthSeries(int index, ArrayList<Float> item);
    ArrayList<ArrayList<Float>> getWeekSeries();
    void addToYearSeries(ArrayList<Float> item);
    void addToMonthSeries(ArrayList<Float> item);
    int getPeriod();
    long[] getDayRange();
}
