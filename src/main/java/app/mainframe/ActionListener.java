/*
 * MessageDialog calls this from onShow, after it has replaced the button click handlers.
 */
package app.mainframe;

import android.app.Dialog;

/**
 * Told when a MessageDialog is shown, so the views of its layout and its buttons can be set up.
 */
public interface ActionListener {

    void onDialogShow(String tag, Dialog dialog);
}
