/*
 * Asks the package manager whether any broadcast receiver matches the intent; a null or empty
 * result gives false.
 */
package app.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentHelper {
    public static boolean hasBroadcastReceivers(final Context context, final Intent intent) {
        final List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return list != null && 0 < list.size();
    }
}
