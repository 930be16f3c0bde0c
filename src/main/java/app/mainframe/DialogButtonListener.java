package app.mainframe;

import android.app.Dialog;

/**
 * Receives the button presses of a MessageDialog. The dialog stays open until the listener
 * cancels it.
 */
public interface DialogButtonListener {

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, or the index of a list item.
     */
    void onDialogButtonClick(String tag, Dialog dialog, int which);
}
