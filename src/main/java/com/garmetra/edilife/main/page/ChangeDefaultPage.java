/*
 * Shows a form for a device's new name and password, checks the input, and sends the new
 * credentials to the device. validateInput checks the fields in a fixed order, and on each failure
 * it shows a toast and moves focus to the field in error. setup builds the CGI request JSON and
 * passes it to LifeManager.customCGI. Toasts, focus changes and keyboard hiding are all posted to
 * the view's queue instead of run at once, so they also work when called from other threads.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garmetra.edilife.R;
import com.garmetra.sdk.LifeManager;

import java.util.Objects;

import app.device.model.CgiRequest;
import app.device.model.CredentialsRequest;
import app.device.model.JsonUtils;

public class ChangeDefaultPage extends FrameLayout {

    private EditText nameEdit = null;
    private EditText passwordEdit = null;
    private EditText confirmEdit = null;
    private ImageButton showPwdButton = null;


    /**
     * nameLen and pwdLen cap the name and both password fields. The name field also drops the
     * characters NameFilter rejects before the length cap is applied.
     */
    public ChangeDefaultPage(Context context, int nameLen, int pwdLen) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_change_default_page, this, true);
        nameEdit = (EditText) findViewById(R.id.m_change_default_edt_name);
        passwordEdit = (EditText) findViewById(R.id.m_change_default_edt_new_password);
        confirmEdit = (EditText) findViewById(R.id.m_change_default_edt_confirm_password);
        showPwdButton = (ImageButton) findViewById(R.id.m_change_default_btn_show_pwd);

        nameEdit.setFilters(new InputFilter[] {new NameFilter(nameLen), new InputFilter.LengthFilter(nameLen)});

        passwordEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pwdLen)});
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());

        confirmEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pwdLen)});

        // The Boolean tag holds whether the passwords are shown, starting with false;
        // togglePasswordVisible depends on this tag being a Boolean.
        showPwdButton.setTag(false);
        showPwdButton.setOnClickListener(view -> ChangeDefaultPage.this.togglePasswordVisible(view));
    }


    /**
     * Only the first failing check is reported. For example, a 7-character password passes the
     * empty check but fails the 8-character minimum. If the two passwords differ, both fields are
     * cleared so they must be typed again.
     */
    public boolean validateInput() {
        if (nameEdit.getText().toString().length() == 0) {
            showErrorMessage(getResources().getString(R.string.m_device_name_empty));
            focusFieldDeferred(nameEdit);
            return false;
        } else if (passwordEdit.getText().toString().length() == 0) {
            showErrorMessage(getResources().getString(R.string.m_input_password));
            focusFieldDeferred(passwordEdit);
            return false;
        } else if (8 > passwordEdit.getText().toString().length()) {
            showErrorMessage(getResources().getString(R.string.m_err_password_len));
            focusFieldDeferred(passwordEdit);
            return false;
        } else if (confirmEdit.getText().toString().length() == 0) {
            showErrorMessage(getResources().getString(R.string.m_input_password));
            focusFieldDeferred(confirmEdit);
            return false;
        } else if (!passwordEdit.getText().toString().equals(confirmEdit.getText().toString())) {
            showErrorMessage(getResources().getString(R.string.m_incorrect_password));
            passwordEdit.setText("");
            confirmEdit.setText("");
            focusFieldDeferred(passwordEdit);
            return false;
        }

        scheduleHideKeyboard();
        return true;
    }


    public void showConnectError() {
        String text = getResources().getString(R.string.m_unable_connect);
        showErrorMessage(text);
        focusFieldDeferred(nameEdit);
    }


    public String getDeviceName() {
        return nameEdit.getText().toString();
    }


    public String getPassword() {
        return passwordEdit.getText().toString();
    }


    public void showErrorMessage(String msg) {
        post(() -> ChangeDefaultPage.this.showToast(msg));
    }


    /**
     * isShown() also requires every ancestor to be visible, so the name field takes focus only
     * when the page is really on screen; any other change hides the keyboard.
     */
    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        if (visibility == View.VISIBLE && this.isShown()) focusFieldDeferred(nameEdit);
        else scheduleHideKeyboard();
    }


    /**
     * Builds the credentials body first, then the command JSON from duid, module, action and
     * "set". A null mgr throws NullPointerException before anything is sent.
     */
    public void setup(LifeManager mgr, String duid, String module, String action,
                      String name, String pwd, String account) {
        CredentialsRequest cfgRequest = new CredentialsRequest();
        cfgRequest.setName(name);
        cfgRequest.setPassword(pwd);

        String cgiJson = JsonUtils.toJson(new CgiRequest(module, 1, account));
        Objects.requireNonNull(mgr).customCGI(cgiJson, JsonUtils.buildCommandJson(duid, module, action, "set", cfgRequest));
    }


    private void scheduleHideKeyboard() {
        post(() -> ChangeDefaultPage.this.hideKeyboard());
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }


    /**
     * A null target falls back to the name field. selectAll makes the next typing replace the
     * existing text.
     */
    private void focusAndShowKeyboard(EditText target) {
        if (target == null) target = nameEdit;
        target.requestFocus();
        target.selectAll();
        InputMethodManager imm = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(target, 0);
    }



    /**
     * The tag is flipped first and then read back, so each click switches between plain and masked
     * text for both password fields together.
     */
    private void togglePasswordVisible(View view) {
        showPwdButton.setTag(!(Boolean)showPwdButton.getTag());
        if (true == (Boolean)showPwdButton.getTag()) {
            showPwdButton.setImageResource(R.drawable.m_on);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showPwdButton.setImageResource(R.drawable.m_off);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    private void focusFieldDeferred(EditText target) {
        post(() -> ChangeDefaultPage.this.focusAndShowKeyboard(target));
    }


    public void setDeviceName(String name) {
        nameEdit.setText(name);
    }


    private void showToast(final String msg) {
        Context context = getContext();
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Extends LengthFilter but replaces filter() without calling super, so this filter removes
     * characters only; the length cap comes from the separate LengthFilter added after it.
     */
    private static class NameFilter extends InputFilter.LengthFilter {
        public NameFilter(int max) {
            super(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean keepOriginal = true;
            for (int i = start; i < end; i ++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) builder.append(c);
                else keepOriginal = false;
            }
            if (keepOriginal) return null;
            else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    Spanned src = (Spanned) source;
                    for (Object span : src.getSpans(start, end, Object.class)) {
                        // Span ends are remapped by counting the kept characters before them. For
                        // source "a:b" with a span over "b" (2 to 3), s is 1 and e is 2, so the
                        // span covers "b" in "ab".
                        int s = keptCount(source, start, Math.max(start, src.getSpanStart(span)));
                        int e = keptCount(source, start, Math.min(end, src.getSpanEnd(span)));
                        sp.setSpan(span, s, e, src.getSpanFlags(span));
                    }
                    return sp;
                } else {
                    return builder;
                }
            }
        }

        private int keptCount(CharSequence source, int start, int pos) {
            int n = 0;
            for (int i = start; i < pos; i++) if (isCharAllowed(source.charAt(i))) n++;
            return n;
        }

        private boolean isCharAllowed(char c) {
            //Characters not allowed in a device name
            return !"\\/:*?\"<>|".contains(c+"");
        }
    }

}
