/*
 * Thin Dialog subclass that only passes the context and theme resource on to Dialog. All content
 * and behaviour come from the caller.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Offers the camera or the gallery as the source of a device photo. The caller sets the content
 * view and wires both buttons.
 */
public class CameraDialog extends Dialog {

    public CameraDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
