/*
 * Inflates the date-and-time sync dialog layout and exposes its back and done buttons for the
 * caller to wire after onCreate. onStart only calls the superclass.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageButton;

import com.garmetra.edilife.R;

public class SyncDatetimeDialog extends Dialog {
    public ImageButton backButton;
    public ImageButton doneButton;

    public SyncDatetimeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.m_dialog_sync_datetime);

        backButton = (ImageButton) findViewById(R.id.m_sync_datetime_dlg_btn_back);
        doneButton = (ImageButton) findViewById(R.id.m_sync_datetime_dlg_btn_done);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
