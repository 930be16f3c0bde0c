/*
 * DialogFragment that builds an AlertDialog from its arguments and sends every interaction back to
 * the parent object given at creation. onCreateDialog assembles the title, text, custom view, list
 * and buttons. onShow then swaps the button handlers, so presses go through onButtonClick instead
 * of dismissing the dialog. onStart places a menu-style window when bounds were given, and
 * onCancel reports the cancel. The parent is kept in a field, not in the arguments Bundle.
 */
package app.mainframe;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Dialog built from the argument keys DialogFactory writes: "title", "message", "string",
 * "layout", "list_items_string", "label_positive" and "label_negative". Button presses go to the
 * parent's DialogButtonListener under the dialog's tag and do not close the dialog; the listener
 * does. A parent that is an ActionListener is told once the dialog is shown.
 */
public class MessageDialog extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Checked with instanceof against each listener interface, so one object may implement any mix
     * of them; null matches none.
     */
    private Object parent;

    /**
     * Gravity, top, width and height of a menu dialog's window; null for the other dialogs.
     */
    private int[] menuBounds;

    /**
     * Arguments are not set here. The caller must call setArguments before the dialog is shown,
     * because onCreateDialog reads them without a null check.
     */
    public static MessageDialog newInstance(Object parent) {
        MessageDialog dialog = new MessageDialog();
        dialog.parent = parent;
        return dialog;
    }

    public static MessageDialog newMenuInstance(Object parent, int gravity, int top, int width, int height) {
        MessageDialog dialog = newInstance(parent);
        // The order matters: onStart reads index 0 as gravity, 1 as the y offset, 2 as width and 3
        // as height.
        dialog.menuBounds = new int[] {gravity, top, width, height};
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // title, message and the button labels are string resource ids read with getInt. string
        // and the list items are literal text.
        if (args.containsKey("title")) builder.setTitle(args.getInt("title"));
        // "message" and "string" may both be set; the string then follows the message.
        String text = args.containsKey("message") ? getString(args.getInt("message")) : null;
        // Example: a message that resolves to "Saved" plus string "Cam1" gives "Saved\nCam1". With
        // neither key, text stays null and no message is shown.
        if (args.containsKey("string"))
            text = text == null ? args.getString("string") : text + "\n" + args.getString("string");
        builder.setMessage(text);
        // setView(int) inflates the layout when the dialog is created, so its views exist by the
        // time onShow runs.
        if (args.containsKey("layout")) builder.setView(args.getInt("layout"));
        ArrayList<String> items = args.getStringArrayList("list_items_string");
        // A list tap goes to onButtonClick with the item index as which. AlertDialog still
        // dismisses itself after a plain item tap.
        if (items != null) builder.setItems(items.toArray(new String[0]), (d, which) -> onButtonClick((Dialog) d, which));
        // The null listener only creates the button; its handler is attached in onShow.
        if (args.containsKey("label_positive")) builder.setPositiveButton(args.getInt("label_positive"), null);
        if (args.containsKey("label_negative")) builder.setNegativeButton(args.getInt("label_negative"), null);
        AlertDialog dialog = builder.create();
        // The handlers are replaced on show because the button views are only available once the
        // dialog is shown.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (menuBounds != null) {
            Window window = getDialog().getWindow();
            // Gravity.TOP is always added, so the y offset counts down from the top edge; the
            // stored gravity adds the rest of the placement.
            window.setGravity(Gravity.TOP | menuBounds[0]);
            WindowManager.LayoutParams attrs = window.getAttributes();
            // y, width and height are taken as pixel values, as WindowManager.LayoutParams
            // expects.
            attrs.y = menuBounds[1];
            attrs.width = menuBounds[2];
            attrs.height = menuBounds[3];
            window.setAttributes(attrs);
        }
    }

    /**
     * The buttons get their own click listeners here, replacing the ones that would dismiss the
     * dialog on every press.
     */
    @Override
    public void onShow(DialogInterface d) {
        final AlertDialog dialog = (AlertDialog) d;
        // Each lambda captures its own which, so the positive button reports BUTTON_POSITIVE (-1)
        // and the negative one reports BUTTON_NEGATIVE (-2).
        for (final int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            View button = dialog.getButton(which);
            if (button != null) button.setOnClickListener(v -> onButtonClick(dialog, which));
        }
        // This call comes after the handlers are replaced, so a listener that sets its own click
        // handlers on these buttons overrides onButtonClick.
        if (parent instanceof ActionListener) ((ActionListener) parent).onDialogShow(getTag(), dialog);
    }

    /**
     * A parent that is a PageContent is told when the dialog is cancelled, by its listener or by
     * the user.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This runs on cancel, not on dismiss. So dialog.cancel() from a listener reaches
        // onDialogConfirm, but dialog.dismiss() does not.
        if (parent instanceof PageContent) ((PageContent) parent).onDialogConfirm(getTag());
    }

    /**
     * Without a DialogButtonListener to answer, any button just closes the dialog.
     */
    private void onButtonClick(Dialog dialog, int which) {
        // Example: a parent that implements only PageContent gets the dialog cancelled on any
        // press. It then hears about it as onDialogConfirm through onCancel.
        if (parent instanceof DialogButtonListener)
            ((DialogButtonListener) parent).onDialogButtonClick(getTag(), dialog, which);
        else
            dialog.cancel();
    }
}
