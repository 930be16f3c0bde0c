/*
 * Keeps shared state for the camera screens in public static fields that any code reads and writes
 * directly; the values last until the process ends. It also wraps android.util.Log under one tag.
 * It converts the USB power schedule between a slot string, hex text and lists of TimeRange.
 * encodeSchedule and decodeSchedule reverse each other for slot strings whose length is a multiple
 * of four. parseSchedule turns one decoded day into display ranges.
 */
package app.model;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import app.cgi.ScheduleUtils;
import app.state.Log2;

/**
 * Process-wide flags and counters of the camera pages, held in static fields, plus the log calls
 * and the USB power schedule coding those pages use.
 */
public class AppLog {

	private static final String TAG = "AppLog";

	/**
	 * None of these flags, or the counters below, has an initializer, so they start as false and
	 * 0.
	 */
	public static boolean advancePending, audioAllowed, audioOn, aviPlaying, aviReading, aviRequested;
	public static boolean backAfterSave, customCgiPending, drawOnce, envirSettingPending;
	public static boolean eventFileFetching, eventFileRequested, eventListPending, eventMode;
	public static boolean filePending, firstLoad, forceRelay, inSettingPage, ipcamConnecting;
	public static boolean isAlertShowing, landscape, listPending, liveMode, loginSuccess;
	public static boolean messageShowing, modeChangePending, pageActive, passwordDialogShown;
	public static boolean pendingRefresh, portrait, ptzEnabled, refreshing, resizing;
	public static boolean resolutionChange, retryCgi, returnFromSetting, rtspPending;
	public static boolean sensorEnabled, sensorSettingPending, showRetry, snapshotPending;

	public static int audioLatency, badgeCount, currentPage, currentPageIndex, frameCount, frameRate;
	public static int pageIndex, ptzDirection, ptzState, retryCount, eventValue;

	/**
	 * -1 while no page target came with the launch intent; the error handler then treats the
	 * live view as the page in front.
	 */
	public static int pageTarget = -1;

	/**
	 * Read once when the class loads; the SDK level does not change while the app runs.
	 */
	public static int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * Characters a new camera name may hold.
	 */
	public static String nameChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz -_";

	/**
	 * Digits of the sensor history values, the same table as the plug's energy history.
	 */
	public static char[] valueChars = Log2.ALPHABET;

	/**
	 * One shared instance. Its profile type starts at 0 until a page sets 1, 2 or 3.
	 */
	public static StreamSettings streamSettings = new StreamSettings();

	/**
	 * The RTSP profile the live view plays: 1, 2 or 3.
	 */
	public static class StreamSettings {
		public int type;
	}

	public static void e(String message) {
		// e, log and logDebug log at error, info and debug level, all under the tag AppLog.
		Log.e(TAG, message);
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logDebug(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Packs a slot string, one char per 15 minutes, into uppercase hex: four slots make one digit,
	 * first slot in the high bit, and only '1' counts as on. The week's 672 slots give 168 digits;
	 * slots past the last full group of four are dropped.
	 */
	public static String encodeSchedule(String slots) {
		// The capacity is the exact output length: one digit for every four slots.
		StringBuilder hex = new StringBuilder(slots.length() / 4);
		// The test i + 4 <= length stops before a partial group, so a 6-slot string gives one
		// digit.
		for (int i = 0; i + 4 <= slots.length(); i += 4) {
			int digit = 0;
			for (int k = 0; k < 4; k++) {
				// Shifting left and then OR-ing puts the first slot in the highest bit: "1010"
				// gives 8 + 2 = 10, written as A.
				digit = (digit << 1) | (slots.charAt(i + k) == '1' ? 1 : 0);
			}
			// forDigit returns lowercase letters for 10 to 15, hence toUpperCase.
			hex.append(Character.toUpperCase(Character.forDigit(digit, 16)));
		}
		return hex.toString();
	}

	public static String encode(String slots) {
		// Same output as encodeSchedule, under another name.
		return encodeSchedule(slots);
	}

	/**
	 * Inverse of encodeSchedule: each hex digit gives four '0'/'1' slots. A non-hex char throws
	 * NumberFormatException.
	 */
	public static String decodeSchedule(String hex) {
		return ScheduleUtils.hexToBinary(hex);
	}

	/**
	 * Splits one day of 96 slots into runs of equal slots, on ('1') and off, in order. Each run
	 * becomes a range from its first slot's start to its last slot's final minute, so slots 32 to
	 * 35 give 08:00 ~ 08:59. A null day gives null.
	 */
	public static ArrayList<TimeRange> parseSchedule(String day) {
		if (day == null) return null;
		ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
		// start marks the first slot of the current run. i scans ahead until the on/off state
		// changes or the string ends.
		int start = 0;
		// An empty day gives an empty list, because the loop never runs.
		for (int i = 1; i <= day.length(); i++) {
			// Only '1' counts as on, so '0' and any other character all join the same off run.
			if (i == day.length() || (day.charAt(i) == '1') != (day.charAt(start) == '1')) {
				int end = i - 1;
				// The call passes on/off, start hour (slot / 4), start minute ((slot % 4) * 15),
				// end hour and end minute plus 14. Example: a day with slots 0 to 31 off and 32 to
				// 95 on gives off 00:00 ~ 07:59, then on 08:00 ~ 23:59.
				ranges.add(new TimeRange(day.charAt(start) == '1', start / 4, (start % 4) * 15,
						end / 4, (end % 4) * 15 + 14));
				start = i;
			}
		}
		return ranges;
	}

	public static ArrayList<TimeRange> parseTimeRanges(String day) {
		// Same result as parseSchedule, including null for a null day.
		return parseSchedule(day);
	}
}
