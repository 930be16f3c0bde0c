/*
 * Shows a dialog with username and password fields, back and done buttons, and a toggle that
 * switches the password between masked and plain text. The buttons are public and left without
 * listeners, so the caller wires them up after onCreate. validatePassword rejects an empty
 * password by showing a centered toast and refocusing the field with the soft keyboard. On success
 * it hides the keyboard instead. hideKeyboard and focusInput are public, so callers can drive
 * focus the same way.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garmetra.edilife.R;

public class ChangePasswordDialog extends Dialog {
    public ImageButton backButton;
    public ImageButton doneButton;
    public EditText username;
    public EditText password;
    private ImageButton showPasswordButton;

    public ChangePasswordDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.m_dialog_change_password);

        backButton = (ImageButton) findViewById(R.id.m_change_pwd_dlg_btn_back);
        doneButton = (ImageButton) findViewById(R.id.m_change_pwd_dlg_btn_done);
        username = (EditText) findViewById(R.id.m_change_pwd_dlg_username);
        // Both fields are cleared each time onCreate runs, so a newly created dialog never shows
        // earlier input.
        username.setText("");
        password = (EditText) findViewById(R.id.m_change_pwd_dlg_password);
        password.setText("");
        showPasswordButton = (ImageButton) findViewById(R.id.m_change_pwd_dlg_btn_show_pwd);
        // The tag holds the Boolean visibility state and starts false, meaning masked;
        // togglePasswordVisibility reads and flips it, so it must be set before the first click.
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener(view -> togglePasswordVisibility(view));
    }

    private void togglePasswordVisibility(View view) {
        // Toggle the show-password state kept in the button's tag
        showPasswordButton.setTag(!(Boolean) showPasswordButton.getTag());

        // The tag has already been flipped here, so true means the user just asked to see the
        // password and gets plain text with the on icon.
        if(true == (Boolean) showPasswordButton.getTag()) {
            showPasswordButton.setImageResource(R.drawable.m_on);
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showPasswordButton.setImageResource(R.drawable.m_off);
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Only a zero-length password fails; a password of spaces counts as entered, and the username
     * is not checked here.
     */
    public boolean validatePassword() {
        if(password.getText().toString().length() == 0) {
            showToast(getContext().getResources().getString(R.string.m_input_password));
            focusInput(password);
            return false;
        } else {
            hideKeyboard();
            return true;
        }
    }

    /**
     * The keyboard is dismissed through the username's window token if that field has focus,
     * otherwise through the password's.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethod =(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(username.isFocused()){
            inputMethod.hideSoftInputFromWindow(username.getWindowToken(), 0);
        } else {
            inputMethod.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    }

    /**
     * A null argument picks the username when it is enabled, otherwise the password; either way
     * the chosen field gets focus and the soft keyboard is requested for it.
     */
    public void focusInput(EditText editText) {
        if(editText == null) {
            View target = null;
            if(this.username.isEnabled()) {
                target = this.username;
            } else {
                target = this.password;
            }
            target.requestFocus();
            InputMethodManager inputMethod =
                    (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.showSoftInput(target,0);
        } else {
            editText.requestFocus();
            InputMethodManager inputMethod =
                    (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.showSoftInput(editText,0);
        }
    }
}
