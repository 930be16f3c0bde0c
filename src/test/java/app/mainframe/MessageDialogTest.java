/*
 * Robolectric tests check two dialogs. A yes/no dialog from DialogFactory tells the listener
 * passed in when it shows and which button is pressed, and it closes only when that listener
 * cancels it. A MessageDialog closed with the back key clears AppLog.messageShowing. Each test
 * builds a bare AppCompatActivity and idles the main looper after each step, so posted dialog work
 * has run before the asserts read the dialog.
 */
package app.mainframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garmetra.edilife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.cgi.DialogFactory;
import app.model.AppLog;
import ui.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    /** Answers like the pages do: only a positive press closes the dialog. */
    static class Page implements DialogButtonListener, ActionListener {
        /**
         * Null until onDialogShow runs; the first test reads it to prove the show callback came
         * with the tag "yesno".
         */
        String shownTag;
        int pressed;

        @Override
        public void onDialogShow(String tag, Dialog dialog) {
            shownTag = tag;
        }

        @Override
        public void onDialogButtonClick(String tag, Dialog dialog, int which) {
            pressed = which;
            // A negative press only records which; the dialog stays up, as the assert after the
            // negative click checks. Only a positive press on the "yesno" dialog cancels it.
            if (which == DialogInterface.BUTTON_POSITIVE && tag.equals("yesno")) dialog.cancel();
        }
    }

    @Test
    public void yesNoAnswersGoToThePageWhichClosesTheDialog() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Page page = new Page();
        DialogFactory.showYesNoDialog(page, R.string.m_fw_upgrade_title, R.string.m_fw_upgrade_msg,
                R.string.m_ok, R.string.cancel, activity.getSupportFragmentManager());
        // Runs the work the show posted, so ShadowDialog.getLatestDialog finds the dialog and
        // onDialogShow has already set shownTag.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("yesno", page.shownTag);
        assertEquals(activity.getString(R.string.m_fw_upgrade_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, page.pressed);
        // The negative button must not close the dialog by itself: closing is left to the
        // listener.
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, page.pressed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageClosedWithBackLetTheNextMessageShow() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // Set to true first, so the final assert proves the back press cleared the flag rather
        // than finding it false from the start.
        AppLog.messageShowing = true;
        MessageDialog dialog = new MessageDialog(activity, "No SD card");
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.onBackPressed();
        // Idled again so the dismissal the back press started has finished before isShowing and
        // the flag are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(AppLog.messageShowing);
    }
}
