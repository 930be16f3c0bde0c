package app.state;

import java.util.ArrayList;

/**
 * Contract for a store of four lists of float rows. The implementation ignores out-of-range
 * removals and turns out-of-range insertions into appends.
 */
public interface ListStore {
    void removeLast(int index);
    void insertEvent(int index, ArrayList<Float> item);
    long[] getRange();
    ArrayList<ArrayList<Float>> getGroups();
    void removeGroup(int index);
    void addNew(ArrayList<Float> item);
    void insertGroup(int index, ArrayList<Float> item);
    void insertPending(int index, ArrayList<Float> item);
    int getCount();
    void removeEvent(int index);
    ArrayList<ArrayList<Float>> getEvents();
    void removeItem(int index);
    void addPending(ArrayList<Float> item);
    ArrayList<ArrayList<Float>> getItems();
    void insertEventAt(int index, ArrayList<Float> item);
    ArrayList<ArrayList<Float>> getPending();
    void addGroup(ArrayList<Float> item);
    void addItem(ArrayList<Float> item);
    int size();
    long[] getStartTimes();
}
