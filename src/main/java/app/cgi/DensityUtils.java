/*
 * Converts between dp and pixels using the display density from a Context's resources, and fills a
 * DisplayMetrics from a WindowManager's default display.
 */
package app.cgi;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DensityUtils {

    public static int dp2px(float dpValue, Context context) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, cast to 28 px.
        return (int)(dpValue * getDensity(context) + 0.5F);
    }

    public static int px2dp(float pxValue, Context context) {
        return (int)(pxValue / getDensity(context) + 0.5F);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }
}
