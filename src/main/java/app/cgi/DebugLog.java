/*
 * Thin wrappers over android.util.Log that write an error or info line only when the caller passes
 * true.
 */
package app.cgi;

import android.util.Log;

public class DebugLog
{
    public static void logError(String tag, String description, boolean showDebugMessage)
    {
        if (showDebugMessage)
            Log.e(tag, description);
    }

    public static void logInfo(String tag, String description, boolean showDebugMessage)
    {
        if (showDebugMessage)
            Log.i(tag, description);
    }


}
