/*
 * Builds and shows MessageDialog instances for confirmations, menus, plain messages, lists and
 * yes/no prompts. Each helper packs resource ids or strings into a fresh Bundle under fixed keys,
 * creates the dialog through MessageDialog.newInstance or newMenuInstance, attaches the Bundle and
 * shows it on the given FragmentManager under a tag. DialogBuilder offers the same flow step by
 * step over a caller-supplied Bundle. The key strings are repeated as literals in each method, so
 * renaming a key means changing every one of them.
 */
package app.cgi;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.mainframe.MessageDialog;

import java.util.ArrayList;

public class DialogFactory {

    public static void showConfirmDialog(final Object fragmentOrActivity, final int titleRes,
                                         final int msgRes, final int positiveBtnRes,
                                         final int negativeBtnRes, final String tag,
                                         final FragmentManager fm) {
        // Title, message and both button labels are resource ids, and the caller picks the tag,
        // unlike most helpers here which fix it.
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        bundle.putInt("message", msgRes);
        bundle.putInt("label_positive", positiveBtnRes);
        bundle.putInt("label_negative", negativeBtnRes);
        // Arguments are set before show() so the Bundle is already attached when the dialog is
        // added through fm; every helper keeps this order.
        MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, tag);
    }

    public static void showLayoutDialog(final Object fragmentOrActivity, final int titleRes,
            final int positiveBtnRes, final int negativeBtnRes, final int layoutRes,
            final String tag, final FragmentManager fm) {
        // Like showConfirmDialog, but puts a layout resource id under "layout" in place of a
        // message.
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        bundle.putInt("label_positive", positiveBtnRes);
        bundle.putInt("label_negative", negativeBtnRes);

        bundle.putInt("layout", layoutRes);

        MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, tag);
    }

    public static void showMenuWithTitle(final Object fragmentOrActivity, final int titleRes,
                                         final int layoutRes, final int mnu1MsgRes,
                                         final int mnu2MsgRes, final int mnu3MsgRes,
                                         final int mnu4MsgRes, final FragmentManager fm) {
        // The four menu label ids go to newMenuInstance rather than into the Bundle, which carries
        // only the title and the layout.
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        bundle.putInt("layout", layoutRes);
        MessageDialog messageDialog = MessageDialog.newMenuInstance(fragmentOrActivity, mnu1MsgRes,
                mnu2MsgRes, mnu3MsgRes, mnu4MsgRes);
        messageDialog.setArguments(bundle);
        // The fixed tag "menu" is shared with showMenu.
        messageDialog.show(fm, "menu");
    }

    public static void showMenu(final Object fragmentOrActivity, final int layoutRes,
                                final int mnu1MsgRes, final int mnu2MsgRes, final int mnu3MsgRes,
                                final int mnu4MsgRes, final FragmentManager fm) {
        // Same as showMenuWithTitle, but the Bundle has no title key.
        Bundle bundle = new Bundle();
        bundle.putInt("layout", layoutRes);
        MessageDialog messageDialog = MessageDialog.newMenuInstance(fragmentOrActivity, mnu1MsgRes,
                mnu2MsgRes, mnu3MsgRes, mnu4MsgRes);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, "menu");
    }

    public  static void showMessageOnlyDialog(final Object fragmentOrActivity, final int titleRes,
                                              final int msgRes, final FragmentManager fm) {
        // No button labels are put in the Bundle. The tag "onlyMessage" is shared with
        // showStringDialog and showListDialog.
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        bundle.putInt("message", msgRes);
        MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, "onlyMessage");
    }

    public static void showStringDialog(final Object fragmentOrActivity, final int titleRes,
                                        final String msg, final FragmentManager fm) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        // The text is passed as a literal String under "string", not as a resource id under
        // "message".
        bundle.putString("string", msg);
        MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, "onlyMessage");
    }

    public static void showListDialog(final Object fragmentOrActivity, final int titleRes,
                                      final ArrayList<String> listItems, final FragmentManager fm) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        // The items go under "list_items_string" with only a title; no button labels are set.
        bundle.putStringArrayList("list_items_string", listItems);
        MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, "onlyMessage");
    }

    public  static void showOkDialog(final Object fragmentOrActivity, final int titleRes,
                                     final int msgRes, final int positiveBtnRes,
                                     final FragmentManager fm) {
        // Single-button variant: only the positive label is set, and the dialog is shown under the
        // fixed tag "ok".
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        bundle.putInt("message", msgRes);
        bundle.putInt("label_positive", positiveBtnRes);
        MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, "ok");
    }

    public static void showYesNoDialog(final Object fragmentOrActivity, final int titleRes,
                                       final int msgRes, final int positiveBtnRes,
                                       final int negativeBtnRes, final FragmentManager fm) {
        // Uses the same keys as showConfirmDialog, but the tag is fixed to "yesno" instead of
        // chosen by the caller.
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        bundle.putInt("message", msgRes);
        bundle.putInt("label_positive", positiveBtnRes);
        bundle.putInt("label_negative", negativeBtnRes);
        MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, "yesno");
    }

    public static void showYesNoListDialog(final Object fragmentOrActivity, final int titleRes,
                                           final ArrayList<String> listItems, final int positiveBtnRes,
                                           final int negativeBtnRes, final FragmentManager fm) {
        // A yes/no prompt whose body is a string list rather than a message. It shares the "yesno"
        // tag with showYesNoDialog.
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        bundle.putStringArrayList("list_items_string", listItems);
        bundle.putInt("label_positive", positiveBtnRes);
        bundle.putInt("label_negative", negativeBtnRes);

        MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
        messageDialog.setArguments(bundle);
        messageDialog.show(fm, "yesno");
    }

    public static DialogBuilder createBuilder(Bundle arguments) {
        // The Bundle is held as given, not copied, so every setter writes into the caller's own
        // object. A null Bundle makes each setter throw NullPointerException.
        return new DialogBuilder(arguments);
    }

    /**
     * The fluent setters fill the Bundle one key at a time and return this for chaining. show()
     * then creates a new MessageDialog over that Bundle.
     */
    public final static class DialogBuilder {

        private final Bundle arguments;

        public DialogBuilder(Bundle arguments) {
            this.arguments = arguments;
        }

        public void show(Object fragmentOrActivity, FragmentManager fhm,
                         final String tag) {
            // Each call creates a new MessageDialog over the same Bundle, so repeated calls reuse
            // whatever keys are set at that moment.
            MessageDialog messageDialog = MessageDialog.newInstance(fragmentOrActivity);
            messageDialog.setArguments(arguments);
            messageDialog.show(fhm, tag);
        }

        public DialogBuilder setMessage(int resId) {
            // Putting a key again replaces its earlier value, so the last setter call for a key
            // wins.
            arguments.putInt("message", resId);
            return this;
        }

        /**
         * Uses the "string" key, separate from setMessage(int)'s "message", so both may be set at
         * once.
         */
        public DialogBuilder setMessage(String msg) {
            arguments.putString("string", msg);
            return this;
        }

        public DialogBuilder setNegativeButtonRes(int resId) {
            // Button labels are resource ids, stored under the same keys the static helpers use.
            arguments.putInt("label_negative", resId);
            return this;
        }

        public DialogBuilder setPositiveButtonRes(int resId) {
            arguments.putInt("label_positive", resId);
            return this;
        }

        public DialogBuilder setTitleRes(int resId) {
            arguments.putInt("title", resId);
            return this;
        }
    }
}
