/*
 * Looks up the package's launch activity and broadcasts its class name together with the count, so
 * that a launcher listening for the badge broadcast can draw the number.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;

/**
 * Shows the number of unread events on the app's launcher icon.
 */
public class NotificationHelper {

    /**
     * Sends the launcher badge broadcast for this app's launch activity. Nothing is sent when the
     * package has no launch activity.
     */
    public static void setBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // The class-name extra comes from the launch component, so without one there is nothing to
        // address the badge to.
        if (launch == null || launch.getComponent() == null) return;

        // Launchers that do not listen for this action ignore it, so the call has no visible
        // effect there.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // count is sent unchecked; 0 goes out like any other value.
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
