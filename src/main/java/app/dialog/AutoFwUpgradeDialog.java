/*
 * Inflates the automatic firmware-upgrade dialog layout and exposes its back button, done button
 * and do-not-show check box as public fields, so the caller attaches its own handlers and reads
 * the check box.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.garmetra.edilife.R;

public class AutoFwUpgradeDialog extends Dialog {
    public ImageButton backButton;
    public ImageButton doneButton;
    public CheckBox notShowCheckBox;

    public AutoFwUpgradeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.m_dialog_auto_fw_upgrade);

        // These fields stay null until onCreate runs, which happens when the dialog is first
        // created or shown.
        backButton = (ImageButton) findViewById(R.id.m_fw_upgrade_dlg_btn_back);
        doneButton = (ImageButton) findViewById(R.id.m_fw_upgrade_dlg_btn_done);
        notShowCheckBox = (CheckBox) findViewById(R.id.m_fw_upgrade_dlg_chk_not_show);
    }
}
