/*
 * Shows a popup menu with three rows: the mode switch, the selvaTo row and help. Each row
 * dismisses the dialog and then calls the matching method on the host activity through
 * MainMenuListener, so that activity must implement the interface or the cast throws.
 * setDeviceMode and setYOffset must be called before the dialog is built. deviceMode picks the
 * mode label in onCreateDialog, and yOffset moves the window down in onActivityCreated. The window
 * is pinned to the top-left corner and can be closed by back or an outside touch.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garmetra.edilife.R;

public class MainMenuDialogFragment extends DialogFragment {
    public interface MainMenuListener {
        void onModeChange();
        void onSelvaTo();
        void onHelp();
    }

    /**
     * Plain fields, not saved in a bundle, so a recreated fragment starts with false and 0.
     */
    private boolean deviceMode;
    private int yOffset;

    private LinearLayout modeLayout;
    private LinearLayout selvaToLayout;
    private LinearLayout helpLayout;

    private TextView modeText;

    //  ---------------------------------------------------------------------------------------------
    //  Event Handling
    //  ---------------------------------------------------------------------------------------------
    private void onModeClick(View view) {
        // The dialog is dismissed before the listener runs, so a callback that opens another
        // screen does not leave the menu on top.
        this.getDialog().dismiss();
        ((MainMenuListener) getActivity()).onModeChange();
    }

    private void onSelvaToClick(View view) {
        this.getDialog().dismiss();
        ((MainMenuListener) getActivity()).onSelvaTo();
    }

    private void onHelpClick(View view) {
        this.getDialog().dismiss();
        ((MainMenuListener) getActivity()).onHelp();
    }

    //  ---------------------------------------------------------------------------------------------
    //  Method
    //  ---------------------------------------------------------------------------------------------
    public void setDeviceMode(boolean deviceMode) {
        this.deviceMode = deviceMode;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    //  ---------------------------------------------------------------------------------------------
    //  Override
    //  ---------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.m_dialog_menu);

        View view = getActivity().getLayoutInflater().inflate(R.layout.m_dialog_main_menu, null);

        modeLayout = (LinearLayout) view.findViewById(R.id.m_main_menu_dlg_lay_mode);
        selvaToLayout = (LinearLayout) view.findViewById(R.id.m_main_menu_dlg_lay_smart_rule);
        helpLayout = (LinearLayout) view.findViewById(R.id.m_main_menu_dlg_lay_help);
        modeText = (TextView) view.findViewById(R.id.m_main_menu_dlg_txt_mode);

        // true shows the device-mode label, false the location-mode label.
        if(deviceMode) {
            modeText.setText(R.string.m_device_mode);
        } else {
            modeText.setText(R.string.m_localtion_mode);
        }

        modeLayout.setOnClickListener(view1 -> onModeClick(view1));
        selvaToLayout.setOnClickListener(view1 -> onSelvaToClick(view1));
        helpLayout.setOnClickListener(view1 -> onHelpClick(view1));
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog can be closed with back or a touch outside it, without choosing a row.
        this.getDialog().setCancelable(true);
        this.getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        window.setWindowAnimations(R.style.m_dialog_menu_anim);
        // With top-left gravity, params.y is measured down from the top edge, so adding yOffset
        // moves the menu lower; for example y 0 plus offset 120 places it 120 pixels down.
        window.setGravity(Gravity.TOP|Gravity.LEFT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.y += this.yOffset;
        // The changed params only take effect once they are handed back to the dialog here.
        this.getDialog().onWindowAttributesChanged(params);
    }
}
