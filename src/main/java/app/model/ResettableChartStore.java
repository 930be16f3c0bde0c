package app.model;

import java.util.ArrayList;

/**
 * Same behaviour as MemoryChartStore, plus clearSeries. The series getters return the live lists.
 */
public class ResettableChartStore implements ChartStore {

	private long average;
	private long firstRangeA;
	private long firstRangeB;
	private long secondRangeA;
	private long secondRangeB;
	private long thirdRangeA;
	private long thirdRangeB;
	private long fourthRangeA;
	private long fourthRangeB;
	private ArrayList<ArrayList<Float>> seriesA=new ArrayList<ArrayList<Float>>();
	private ArrayList<ArrayList<Float>> seriesB=new ArrayList<ArrayList<Float>>();
	private ArrayList<ArrayList<Float>> seriesC=new ArrayList<ArrayList<Float>>();
	private ArrayList<ArrayList<Float>> seriesD=new ArrayList<ArrayList<Float>>();
	private int sampleCount;
	private long minValue;
	private long maxValue;
	private long count;
	/**
	 * There is no initializer, so this starts at Java's default of 0, the same as in
	 * MemoryChartStore.
	 */
	private int mode;

	@Override
	public void setSampleCount(int sampleCount) {
		this.sampleCount=sampleCount;
	}

	@Override
	public void setFirstRange(long startIndex, long endIndex) {
		this.firstRangeA=startIndex;
		this.firstRangeB=endIndex;
	}

	@Override
	public void setSecondRange(long startIndex, long endIndex) {
		this.secondRangeA=startIndex;
		this.secondRangeB=endIndex;		
	}

	@Override
	public long getMinValue() {
		return minValue;
	}

	@Override
	public long getMaxValue() {
		return maxValue;
	}

	@Override
	public void setThirdRange(long startIndex, long endIndex) {
		this.thirdRangeA=startIndex;
		this.thirdRangeB=endIndex;	
	}

	@Override
	public void setAverage(long avg) {
		this.average=avg;		
	}

	@Override
	public long[] getSecondRange() {
		// A new array on each call; changing it leaves the stored range as it was.
		long[] range=new long[]{secondRangeA, secondRangeB};
		return range;
	}

	@Override
	public void setMinValue(long minValue) {
		this.minValue=minValue;
	}

	@Override
	public long[] getFirstRange() {
		long[] range=new long[]{firstRangeA, firstRangeB};
		return range;
	}

	/**
	 * Empties only the four series. Ranges, min, max, average, count, sample count and mode keep
	 * their values.
	 */
	public void clearSeries(){
		seriesA.clear();
		seriesB.clear();
		seriesC.clear();
		seriesD.clear();
	}
	
	@Override
	public void addToSeriesB(ArrayList<Float> e) {
		seriesB.add(e);		
	}

	@Override
	public int getMode() {
		return mode;
	}

	@Override
	public void removeFromSeriesC(int index) {
		// An index at or past the end is ignored. A negative index passes this check, and
		// ArrayList.remove throws IndexOutOfBoundsException.
		if ( seriesC.size()>index )
			seriesC.remove(index);		
	}

	@Override
	public void insertIntoSeriesA(int index, ArrayList<Float> element) {
		// An index inside the list inserts there; any other index appends. For example, with size
		// 0 and index 3 the element goes to position 0.
		if ( seriesA.size()>index )
			seriesA.add(index, element);
		else
			seriesA.add(element);
	}

	@Override
	public long[] getFourthRange() {
		long[] range=new long[]{fourthRangeA, fourthRangeB};
		return range;
	}

	@Override
	public ArrayList<ArrayList<Float>> getSeriesD() {
		// The live list is returned, so clearSeries also empties any reference a caller is
		// holding.
		return seriesD;
	}

	@Override
	public void removeFromSeriesD(int index) {
		if ( seriesD.size()>index )
			seriesD.remove(index);		
	}

	@Override
	public void addToSeriesA(ArrayList<Float> e) {
		// Appends without any check, so null and duplicate entries are kept.
		seriesA.add(e);		
	}

	@Override
	public void insertIntoSeriesD(int index, ArrayList<Float> element) {
		if ( seriesD.size()>index )
			seriesD.add(index, element);
		else
			seriesD.add(element);
	}

	@Override
	public void insertIntoSeriesC(int index, ArrayList<Float> element) {
		if ( seriesC.size()>index )
			seriesC.add(index, element);
		else
			seriesC.add(element);		
	}

	@Override
	public int getSampleCount() {
		return sampleCount;
	}

	@Override
	public void removeFromSeriesB(int index) {
		if ( seriesB.size()>index )
			seriesB.remove(index);		
	}

	@Override
	public ArrayList<ArrayList<Float>> getSeriesB() {
		return seriesB;
	}

	@Override
	public void removeFromSeriesA(int index) {
		if ( seriesA.size()>index )
			seriesA.remove(index);		
	}

	@Override
	public void addToSeriesC(ArrayList<Float> e) {
		seriesC.add(e);		
	}

	@Override
	public ArrayList<ArrayList<Float>> getSeriesA() {
		return seriesA;
	}

	@Override
	public void insertIntoSeriesB(int index, ArrayList<Float> element) {
		if ( seriesB.size()>index )
			seriesB.add(index, element);
		else
			seriesB.add(element);		
	}

	@Override
	public ArrayList<ArrayList<Float>> getSeriesC() {
		return seriesC;
	}

	@Override

	public void addToSeriesD(ArrayList<Float> e) {
		seriesD.add(e);		
	}

	@Override
	public long getAverage() {
		return average;
	}

	@Override
	public void setFourthRange(long startIndex, long endIndex) {
		this.fourthRangeA=startIndex;
		this.fourthRangeB=endIndex;
	}

	@Override
	public void setMaxValue(long maxValue) {
		this.maxValue=maxValue;
	}

	@Override
	public void setCount(long count) {
		this.count=count;
	}

	@Override
	public long[] getThirdRange() {
		long[] range=new long[]{thirdRangeA, thirdRangeB};
		return range;
	}

	@Override
	public long getCount() {
		return count;
	}

	@Override
	public void setMode(int mode) {
		this.mode=mode;		
	}

}
