/*
 * Builds a time-settings payload from the phone's clock and default time zone, and also models the
 * nested status of a reply. The constructor creates the datetime section, which fillTimeInfo then
 * fills in place: it formats the current time, looks up a zone code from three parallel resource
 * arrays, and copies the calendar fields. findTimezoneIndex reads datetime.tzminute as its
 * fallback, so the section must exist before it runs.
 */
package app.device.model;

import android.content.Context;

import com.garmetra.edilife.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeResponse {

	@Expose
	@SerializedName("datetime")
	public DateTime datetime;

    @Expose
    @SerializedName("status")
    public Status2 status;

	/**
	 * Values for datetime.mode; fillTimeInfo only ever uses modeOn.
	 */
	public final int modeOff = 0;
	public final int modeOn= 1;
	public final int modeAuto = 2;
	
	public TimeResponse() {
		datetime = new DateTime(); 
	}
	
	public void fillTimeInfo(Context context) {
		Calendar calendar = Calendar.getInstance();
		// Daylight saving is judged for the current instant in the default zone, before the second
		// calendar is built; daylightEnable becomes 1 or 0 from it.
		boolean isDST = calendar.getTimeZone().inDaylightTime(new Date());
		
		datetime.mode = modeOn;
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		String systemTime = formatTimestamp(calendar);
		
		this.datetime.systemtime = systemTime;
		this.datetime.tzminute = findTimezoneIndex(context);
		this.datetime.daylightEnable = isDST ? 1 : 0;
		this.datetime.tzcity = getTimezoneName();
		this.datetime.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January is stored as 1.
		this.datetime.month = calendar.get(Calendar.MONTH) + 1;
		this.datetime.day = calendar.get(Calendar.DAY_OF_MONTH);
		this.datetime.hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.datetime.minute = calendar.get(Calendar.MINUTE);
		this.datetime.second = calendar.get(Calendar.SECOND);
	}
	
	/**
	 * Returns the time as yyyyMMddHHmmss; while daylight saving is in effect the DST savings are
	 * subtracted first, so with a one-hour saving a local 14:30 is written as 13:30.
	 */
	private String formatTimestamp(Calendar calendar) {
		
		long timestamp = calendar.getTimeInMillis();
		TimeZone tz = calendar.getTimeZone();
        if (tz.inDaylightTime(calendar.getTime())) {
            int offset = tz.getDSTSavings();
            timestamp = calendar.getTimeInMillis() - offset;
        }
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		String systemTime = sdf.format(new Date(timestamp));
		
		return systemTime;
	}
	
	/**
	 * Maps the default zone's raw offset, which ignores daylight saving, to an entry of
	 * m_timezonelist_number; the three arrays are used as parallel lists, so the number at an
	 * index belongs to the GMT string and names at that index.
	 */
	private int findTimezoneIndex(Context context) {
		
		String[] timeZoneGmtList = context.getResources().getStringArray(R.array.m_timezonelist_gmt);
		String[] timeZoneNameList = context.getResources().getStringArray(R.array.m_timezonelist_name);
		int[] timeZoneNumberList = context.getResources().getIntArray(R.array.m_timezonelist_number);
		
		TimeZone tz = TimeZone.getDefault();
		int tzOffset = tz.getRawOffset();
		int tzAbsOffset = Math.abs(tzOffset);
		
		//get GMT formatted like +1500, -0200
		String symbol = tzOffset < 0 ? "-" : "+";
		// Hours and minutes of the absolute offset: 19800000 ms gives 5 and 330 % 60 = 30, so
		// "+0530"; a zero offset gives "+0000".
		String tzGMT = String.format("%s%02d%02d", symbol, (tzAbsOffset / (60 * 60 * 1000)), (tzAbsOffset / (60 * 1000) % 60));
		
		int foundIndex = -1;
		
		// The first entry whose GMT string matches, ignoring case, wins.
		for (int index=0; index<timeZoneGmtList.length; ++index) {
			if (timeZoneGmtList[index].equalsIgnoreCase(tzGMT)) {
				foundIndex = index;
				break;
			}
		}
		
		// Fallback when no GMT entry matches: each name row is a comma-separated list, and a row
		// matches when any non-empty name occurs inside the zone's English display name.
		if (foundIndex == -1) {
			String defaultDisplayName = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
			
			for (int index=0; index<timeZoneNameList.length; ++index) {
				String names[] = timeZoneNameList[index].split(",");
				for (int offset=0; offset<names.length; ++offset) {
					if (names[offset] == null || names[offset].length() < 1)
						continue;
					
					if (defaultDisplayName.indexOf(names[offset]) > -1) {
						foundIndex = index;
						// This break leaves only the inner loop, so later rows are still checked
						// and the last matching row decides the index.
						break;
					}
				}
			}
		}
		
		// With no match the current tzminute is kept, which is 0 on a freshly built object.
		return foundIndex == -1 ? datetime.tzminute : timeZoneNumberList[foundIndex];
	}
	
	/**
	 * Long English display name of the default zone, sent as tzcity.
	 */
	private String getTimezoneName() {
		return TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
	}
	
	/**
	 * Status object holding only a systemtime string; fillTimeInfo leaves it untouched.
	 */
	public class Status2 {
		@Expose
		@SerializedName("systemtime")
		public String systemtime;
		
	}

	/**
	 * Every field here is set by fillTimeInfo; "daylight.enable" is a single literal JSON key.
	 */
	public class DateTime {
		
		@Expose
		@SerializedName("systemtime")
		public String systemtime = "";
		
		@Expose
		@SerializedName("mode")
		public int mode = 0;
		
		@Expose
		@SerializedName("tzminute")
		public int tzminute = 0;

		@Expose
		@SerializedName("daylight.enable")
		public int daylightEnable = 0;
		
		@Expose
		@SerializedName("tzcity")
		public String tzcity = "";

		
		@Expose
		@SerializedName("year")
		public int year = 0;
		
		@Expose
		@SerializedName("month")
		public int month = 0;
		
		@Expose
		@SerializedName("day")
		public int day = 0;
		
		@Expose
		@SerializedName("hour")
		public int hour = 0;
		
		@Expose
		@SerializedName("minute")
		public int minute = 0;
		
		@Expose
		@SerializedName("second")
		public int second = 0;
	}

}
