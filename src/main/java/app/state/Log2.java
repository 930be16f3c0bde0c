/*
 * Static helpers only: a wrapper over android.util.Log that switches on the level, and the shared
 * 62-character digit table.
 */
package app.state;

import android.util.Log;

/**
 * Log helper for the plug pages, and the character table the plug uses on the wire.
 */
public class Log2 {

    /**
     * Digits of the wire encodings, lowest first: '0' to '9', then 'A' to 'Z', then 'a' to 'z'.
     * A schedule rule writes each hour and minute as the one char at that index, so "8" is 8 and
     * "U" is 30. Energy history reads its values as numbers in base 62 over the same table.
     */
    public static final char[] indexChars =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * The same array as indexChars, not a copy, so a write through either name changes both. In
     * base 62 over this table, "10" is 62.
     */
    public static final char[] ALPHABET = indexChars;

    /**
     * level "error" logs as an error; any other level, "info" in the callers, logs as info.
     */
    public static void log(String tag, String level, String message) {
        // The comparison is case-sensitive, so "ERROR" or a null level logs as info.
        if ("error".equals(level)) {
            Log.e(tag, message);
        } else {
            Log.i(tag, message);
        }
    }
}
