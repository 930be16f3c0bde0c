/*
 * Immutable time window of start and end hour and minute, plus an enabled flag and a display label
 * built once in the constructor. The label formats the start with seconds 0 and the end with
 * seconds 59 as HH:mm:ss in an English locale, joined by " ~ ". For example, (true, 8, 30, 17, 0)
 * gives "08:30:00 ~ 17:00:59". Calendar is lenient by default, so an hour of 24 rolls into the
 * next day and prints as 00.
 */
package app.model;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeRange {

    private int startHour, startMinute, endHour, endMinute;
    private String label;
    private boolean enabled;

    public TimeRange(boolean enabled, int startHour, int startMinute, int endHour, int endMinute){
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        this.enabled = enabled;
        label = "";
        // Uses today's date; only the time part shows in the label.
        Calendar ca = Calendar.getInstance();
        ca.set(Calendar.HOUR_OF_DAY, startHour);
        ca.set(Calendar.MINUTE, startMinute);
        ca.set(Calendar.SECOND, 0);
        label += sdf.format(new Date(ca.getTimeInMillis()));
        label += " ~ ";
        ca.set(Calendar.HOUR_OF_DAY, endHour);
        ca.set(Calendar.MINUTE, endMinute);
        // Seconds set to 59 so the end time covers its whole last minute.
        ca.set(Calendar.SECOND, 59);
        label += sdf.format(new Date(ca.getTimeInMillis()));
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel(){
        return label;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    @Override
    public String toString() {
        // Wraps the label in braces, e.g. "{08:30:00 ~ 17:00:59}".
        return "{" + label + "}";
    }

}
