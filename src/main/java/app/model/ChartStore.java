package app.model;

import java.util.ArrayList;

/**
 * Holds four series of float lists, four start/end ranges and summary values.
 */
public interface ChartStore {

	/**
	 * Range getters return a two-element array {start, end}.
	 */
	long[] getFirstRange();

	void removeFromSeriesB(int index);

	void removeFromSeriesC(int index);

	long getAverage();

	void setFirstRange(long startIndex, long endIndex);

	/**
	 * In both implementations, an index at or past the end appends, and a remove with such an
	 * index does nothing.
	 */
	void insertIntoSeriesB(int index, ArrayList<Float> series);

	ArrayList<ArrayList<Float>> getSeriesC();

	void setFourthRange(long startIndex, long endIndex);

	ArrayList<ArrayList<Float>> getSeriesD();

	void setMaxValue(long maxValue);

	void setCount(long count);

	void removeFromSeriesD(int index);

	void setMode(int mode);

	long[] getThirdRange();

	void setMinValue(long minValue);

	void addToSeriesB(ArrayList<Float> series);

	void setAverage(long avg);

	void removeFromSeriesA(int index);

	void addToSeriesC(ArrayList<Float> series);

	ArrayList<ArrayList<Float>> getSeriesA();

	void insertIntoSeriesD(int index, ArrayList<Float> series);

	void insertIntoSeriesA(int index, ArrayList<Float> series);

	void addToSeriesA(ArrayList<Float> series);

	ArrayList<ArrayList<Float>> getSeriesB();

	void addToSeriesD(ArrayList<Float> series);

	long getMinValue();

	long[] getSecondRange();

	void insertIntoSeriesC(int index, ArrayList<Float> series);

	void setSecondRange(long startIndex, long endIndex);

	int getMode();

	int getSampleCount();

	long getMaxValue();

	long getCount();

	void setSampleCount(int sampleCount);

	void setThirdRange(long startIndex, long endIndex);

	long[] getFourthRange();
}
