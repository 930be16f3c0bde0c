/*
 * MessageDialog calls this from onCancel; a dismiss without a cancel never reaches it.
 */
package app.mainframe;

/**
 * Told by a MessageDialog when it is cancelled, under the dialog's tag.
 */
public interface PageContent {

    void onDialogConfirm(String tag);
}
