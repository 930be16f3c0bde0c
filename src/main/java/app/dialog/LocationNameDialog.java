/*
 * Shows a dialog for entering a location name, with a title, back and done buttons, a name field
 * and a colour row with its image. The views are public so the caller sets the title, the colour
 * image and the button handlers. validateName rejects an empty name with a centered toast and puts
 * focus and the soft keyboard back on the field. The keyboard is hidden again when the dialog's
 * window is detached.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetra.edilife.R;

public class LocationNameDialog extends Dialog {
    public TextView titleText;
    public ImageButton backButton;
    public ImageButton doneButton;
    public EditText nameInput;
    public FrameLayout colorLayout;
    public ImageView colorImage;

    public LocationNameDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.m_dialog_location_name);

        titleText = (TextView) findViewById(R.id.m_location_name_dlg_txt_title);
        backButton = (ImageButton) findViewById(R.id.m_location_name_dlg_btn_back);
        doneButton = (ImageButton) findViewById(R.id.m_location_name_dlg_btn_done);
        nameInput = (EditText) findViewById(R.id.m_location_name_dlg_edt_name);
        colorLayout = (FrameLayout) findViewById(R.id.m_location_name_dlg_lay_color);
        colorImage = (ImageView) findViewById(R.id.m_location_name_dlg_imv_color);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethod =
            (InputMethodManager)nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethod.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    /**
     * A null argument falls back to nameInput, so either path focuses a field and asks the input
     * method to show the keyboard for it.
     */
    private void focusInput(EditText editText) {
        if(editText == null) {
            nameInput.requestFocus();
            InputMethodManager inputMethod =
                    (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.showSoftInput(nameInput,0);
        } else {
            editText.requestFocus();
            InputMethodManager inputMethod =
                    (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.showSoftInput(editText,0);
        }
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    /**
     * Only zero length fails, so a name of spaces passes; unlike the password dialog, success does
     * not hide the keyboard here.
     */
    public boolean validateName() {
        if(nameInput.getText().toString().length() == 0) {
            showToast(getContext().getResources().getString(R.string.m_input_location));
            focusInput(nameInput);
            return false;
        } else
            return true;
    }

    /**
     * Hiding the keyboard on detach keeps the soft keyboard from staying open after the dialog is
     * dismissed while the name field has focus.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hideKeyboard();
    }
}
