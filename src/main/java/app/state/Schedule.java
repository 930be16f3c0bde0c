/*
 * Mutable time slot with start and end as long values, an active flag and a weekday, each with a
 * getter and a setter.
 */
package app.state;

public class Schedule {

    private int weekday;
    private long startTime;
    private long endTime;
    private boolean active;

    /**
     * weekday is not a constructor argument, so it stays 0 until setWeekday runs. Start and end
     * are stored without checking that start comes before end.
     */
    public Schedule(long startTime,long endTime,boolean active){
        super();

        this.startTime=startTime;
        this.endTime=endTime;
        this.active=active;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getWeekday() {
        return weekday;
    }

    public boolean isActive() {
        return active;
    }


    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


}
