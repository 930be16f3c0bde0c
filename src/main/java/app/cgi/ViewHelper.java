/*
 * Static helpers used by screens: text changes behind a short fade, app-local broadcasts carrying
 * a result code or navigation target, timezone lookups against resource arrays, three-decimal
 * BigDecimal arithmetic that falls back to zero, and time and date conversions in the device's
 * default timezone. No state is kept between calls. setWeekdayText goes through
 * fadeOutAndSetResource, sendBackResult goes through sendIntentBroadcast, and the divide and
 * multiply helpers both pass through roundToThreeDecimals.
 */
package app.cgi;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.MyImageButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ViewHelper
{
    // weekday: 1 = Monday ... 7 = Sunday
    public static void setWeekdayText(TextView text, int weekday)
    {
        // Only 1 through 5 and 7 have cases. A value of 6, and every other value including 0 or
        // negatives, falls to the default and shows Saturday.
        switch(weekday)
        {
            case 1:
                fadeOutAndSetResource(text, R.string.sp_monday);
                break;
            case 2:
                fadeOutAndSetResource(text, R.string.sp_tuesday);
                break;
            case 3:
                fadeOutAndSetResource(text, R.string.sp_wednesday);
                break;
            case 4:
                fadeOutAndSetResource(text, R.string.sp_thursday);
                break;
            case 5:
                fadeOutAndSetResource(text, R.string.sp_friday);
                break;
            case 7:
                fadeOutAndSetResource(text, R.string.sp_sunday);
                break;
            default:
                fadeOutAndSetResource(text, R.string.sp_saturday);
                break;
        }
    }

    public static void fadeOutAndSetResource(final TextView text, final int id)
    {
        // Fades from full to 30% opacity over 300 ms. The text changes only when the fade ends,
        // not when it starts.
        Animation anim = new AlphaAnimation(1, 0.3f);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Clearing the finished animation draws the view at full opacity again as the new
                // text appears.
                text.clearAnimation();
                text.setText(id);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
        text.startAnimation(anim);
    } // fadeOutAndSetResource

    public static void fadeOutAndSetString(final TextView text, final String string)
    {
        // The same fade as fadeOutAndSetResource, but it sets a literal String instead of a
        // resource id.
        Animation anim = new AlphaAnimation(1, 0.3f);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                text.clearAnimation();
                text.setText(string);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
        text.startAnimation(anim);
    } // fadeOutAndSetString

    public static void sendBackResult(Context context, int result)
    {
        Intent intent = new Intent();
        // The code travels under the "RESULT" extra of a local broadcast with the fixed
        // back-callback action.
        intent.putExtra("RESULT", result);
        sendIntentBroadcast(context, intent, "com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back");
    }

    public static void sendBroadcastAction(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // On API 26 and later, any read or write URI-grant flags are cleared before sending. The
        // mask 1 | 2 is the same one sendNextTarget builds from the named Intent constants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int flags = intent.getFlags();
            int any = (1 | 2);
            intent.removeFlags(flags & any);
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendIntentBroadcast(Context context, Intent intent, String action) {
        // The action set here overwrites any action already on the intent.
        intent.setAction(action);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int flags = intent.getFlags();
            int any = (1 | 2);
            intent.removeFlags(flags & any);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static int booleanToInt(boolean boo)
    {
        return boo?1:0;
    }

    public static void setPowerButtonImage(boolean value, View button)
    {
        // The View must be an ImageButton; any other type throws ClassCastException at the cast.
        if (value)
            ((ImageButton) button).setImageResource(R.drawable.m_on);
        else
            ((ImageButton) button).setImageResource(R.drawable.m_off);
    }

    public static int findTimezoneIndex(Context context, int timezoneIndex, int timezoneNumber, String timezoneName)
    {
        //check if not a valid index(-1) and name(null)
        if (
                (timezoneIndex<0) &&
                (timezoneNumber>-1000) && (timezoneNumber<1000) && (timezoneName!=null)
                )
        {
            // The lookup runs only when no index was given (a negative value), the offset lies
            // strictly between -1000 and 1000, and a name is present. Otherwise the index comes
            // back unchanged.
            int timezoneNumbers[] = context.getResources().getIntArray(R.array.m_timezonelist_number);
            String timezoneNames[] = context.getResources().getStringArray(R.array.m_timezonelist_name);

            for (int i=0;i<timezoneNumbers.length;i++)
            {
                if (timezoneNumber==timezoneNumbers[i])
                {
                    for (int j=0;j<timezoneNames.length;j++)
                    {
                        // Once any offset matches, the whole name list is searched and the name's
                        // own position j is returned, regardless of i.
                        if (timezoneName.equalsIgnoreCase(timezoneNames[j]))
                        {
                            return j;
                        }
                    }
                    // Without a name match, the index of the matching offset is kept, and later
                    // matches overwrite it. Offsets [-300, 0, 0] with offset 0 and an unknown name
                    // give 2; no offset match at all returns the negative index passed in.
                    timezoneIndex=i;
                }
            }
        }
        return timezoneIndex;
    }

    public static BigDecimal divideSafely(BigDecimal dividend, BigDecimal divisor) {
        try {
            // Dividing to scale 3 with HALF_UP turns 2/3 into 0.667. A zero divisor
            // (ArithmeticException) or a null operand returns BigDecimal.ZERO.
            BigDecimal result = dividend.divide(divisor,3,RoundingMode.HALF_UP);
            return roundToThreeDecimals(result);
        } catch (IllegalArgumentException | ArithmeticException | NullPointerException iae) {
            return BigDecimal.ZERO;
        }
    }

    public static String getJobName(int type)
    {
        // Codes not listed below, such as 14 or 59, return "UNKNOWN JOB".
        String rt = "UNKNOWN JOB";

        switch (type)
        {
            case 1:    rt="JOB_SET_POWER_SWITCH"       ;break;
            case 2:    rt="JOB_SET_PLUG_NAME"          ;break;
            case 3:    rt="JOB_SET_PLUG_PASSWORD"      ;break;
            case 4:    rt="JOB_SET_ADVANCE_DST"        ;break;
            case 5:    rt="JOB_SET_ADVANCE_SYNC"       ;break;
            case 6:    rt="JOB_SET_ADVANCE_NL"         ;break;
            case 7:    rt="JOB_SET_PUSHNOTIFY"         ;break;
            case 8:    rt="JOB_SET_MAILNOTIFY"         ;break;
            case 9:    rt="JOB_SET_BUDGET"             ;break;
            case 10:   rt="JOB_SET_SCHEDULE_RULE"      ;break;
            case 11:   rt="JOB_SET_SCHEDULE_ENABLE"    ;break;
            case 12:   rt="JOB_SET_SCHEDULE_SINGLE"    ;break;
            case 13:   rt="JOB_SET_UNIT_PRICE"         ;break;

            case 50:   rt="JOB_GET_SCHEDULE_INFO"      ;break;
            case 51:   rt="JOB_GET_MAILNOTIFY_INFO"    ;break;
            case 52:   rt="JOB_GET_PUSHNOTIFY_INFO"    ;break;
            case 53:   rt="JOB_GET_BUDGET_INFO"        ;break;
            case 54:   rt="JOB_GET_ADVANCE_INFO"       ;break;
            case 55:   rt="JOB_GET_SYSTEM_TIME"        ;break;
            case 56:   rt="JOB_GET_METER_HISTORY"      ;break;

            case 58:   rt="JOB_GET_UPGRADE_STATUS"     ;break;
            case 57:   rt="JOB_GET_UPGRADE_FWVERSION"  ;break;


            case 100:  rt="JOB_DO_RESET_TO_DEFAULT"    ;break;
            case 101:  rt="JOB_DO_TEST_MAIL"           ;break;
            case 102:  rt="JOB_DO_UPGRADE_FW"          ;break;
            case 103:  rt="JOB_DO_POWER_OFF_ALARM"     ;break;
            case 200:  rt="JOB_GET_POWER_STATUS"     ;break;
        }

        return rt;
    }

    public static int getMinuteOfDay(long timeInMillis)
    {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeInMillis);

        // Uses the default timezone: 14:05 local time gives 14 * 60 + 5 = 845.
        return (date.get(Calendar.HOUR_OF_DAY)*60) + date.get(Calendar.MINUTE);
    }

    public static String getDefaultTimeZoneName()
    {
        TimeZone tz = TimeZone.getDefault();
        // TimeZone.getDisplayName(Locale) gives the long standard-time name, even while daylight
        // time is in effect.
        return tz.getDisplayName(Locale.ENGLISH);
    }

    public static long parseDateToMillis(String input)
    {
        // Null, "-1" and the empty string all map to -1, the same value returned when parsing
        // fails.
        if (input==null)
            return -1;
        else if (input.equals("-1"))
            return -1;
        else if (input.equals(""))
            return -1;

        Date date = null;
        // The pattern is 14 digits running from year to second, read in the default timezone. A
        // ParseException is printed and leaves rt at -1.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        long rt=-1;

        try {
            date = sdf.parse(input);
            rt = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return rt;
    }

    public static boolean isOnValue(int input)
    {
        // Only 1 counts as on; 0, 2 and negative values are all off.
        return input == 1;
    }

    public static boolean isInDaylightTime(TimeZone timeZone)
    {
        // Checks only the current instant, not any stored time.
        return timeZone.inDaylightTime(Calendar.getInstance(timeZone).getTime());
    }

    // Safely wrap/round the return value of a multiplication to 3 decimal places
    public static BigDecimal multiplySafely(BigDecimal multiplicand, BigDecimal multiplier){
        try {
            // A null on either side throws NullPointerException and yields ZERO. For example,
            // 1.2345 × 2 = 2.4690, which rounds to 2.469.
            return roundToThreeDecimals(multiplicand.multiply(multiplier));
        } catch (IllegalArgumentException | ArithmeticException | NullPointerException iae) {
            return BigDecimal.ZERO;
        }
    }

    // Safely round the output to 3 decimals prior to actually returning it
    public static BigDecimal roundToThreeDecimals(BigDecimal value){
        if (value == null){ return BigDecimal.ZERO; }
        try {
            // HALF_UP at scale 3 rounds 2.4445 to 2.445 and 0.0004 to 0.000. Values with fewer
            // decimals are padded, so 2 becomes 2.000.
            BigDecimal rounded = value.setScale(3, BigDecimal.ROUND_HALF_UP);
            return (rounded != null) ? rounded : BigDecimal.ZERO;
        } catch (IllegalArgumentException | ArithmeticException iae) {
            return BigDecimal.ZERO;
        }
    }

    public static void updateButtonState(MyImageButton button, int backImage, int visibleMode, int animationMode)
    {
        // A button already in the requested state (same visibility and image) is set directly with
        // no animation, whatever animationMode says.
        if ((button.getVisibility()==visibleMode) && (button.getImageResource() == backImage))
        {
            //do nothing and show button
            button.setImageResource(backImage);
            button.setVisibility(visibleMode);
        }
        else if (animationMode == 0)
        {
            //do nothing and show button
            button.setImageResource(backImage);
            button.setVisibility(visibleMode);
        }
        else if (animationMode == 1)
        {
            // Modes 1 and 2 hand the new image and visibility to MyImageButton's spin animations.
            // Any mode other than 0, 1 or 2 leaves a changed button untouched.
            button.animateSpinNegative(button, backImage, visibleMode);
        }
        else if (animationMode == 2)
        {
            button.animateSpinPositive(button, backImage, visibleMode);
        }
    }

    public static void sendNextTarget(Context context, int target)
    {
        Intent intent = new Intent();
        intent.putExtra("target", target);
        // The navigation target travels under the "target" extra. Unlike sendBroadcastAction, the
        // flag mask here is built from the named Intent constants.
        intent.setAction("com.garmetra.edilife.smartplug.mainframe.action.next");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int flags = intent.getFlags();
            int any = (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.removeFlags(flags & any);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
