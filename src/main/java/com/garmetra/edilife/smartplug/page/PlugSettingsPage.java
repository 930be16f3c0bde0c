/*
 * Shows and edits a smart plug's name and password, and lets the user open further settings pages
 * from the same screen. loadSettings copies the device name, username, password and model from the
 * DeviceState singleton into fields, and initViews renders those fields into the inflated layout,
 * so loadSettings must run first. Tapping the name or password row opens a layout dialog tagged
 * "changeName" or "changePass". This page is that dialog's listener, so onDialogShow installs
 * input filters and onDialogButtonClick validates the entry. An accepted change is sent as a set
 * command through the host's UI controller, and DeviceState is updated locally right away. The
 * values it held before are kept so restoreSettings can put them back.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cgi.CipherManager;
import app.cgi.DialogFactory;
import app.cgi.ViewHelper;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.MyImageButton;

import app.device.settings.LoginConfig;
import app.device.settings.NameConfig;

import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.mainframe.MainFragment;

import app.state.DeviceState;

/**
 * Serves as the click listener for the layout's rows and as the dialog listener for both edit
 * dialogs, telling them apart by view id or by dialog tag.
 */
public class PlugSettingsPage extends BasePage implements View.OnClickListener, DialogButtonListener, ActionListener {

    /**
     * Supplies the activity, the UI controller, the job chain, the fragment manager and the header
     * buttons and title used by this page.
     */
    private MainFragment host;

    private TextView nameView;
    private TextView passwordView;
    private TextView usernameView;

    /**
     * Only model starts as an empty string; all four fields are overwritten by every loadSettings
     * call.
     */
    private String deviceName, username, password, model = "";
    /**
     * These hold the deviceLabel and devicePassword values taken just before the latest setName or
     * setPassWord overwrote them, and restoreSettings writes them back. Either call captures both,
     * so only the most recent change can be undone.
     */
    private String savedName, savedPassword;
    /**
     * Holds the host activity, while the superclass receives the application context; inflation,
     * dialogs and ViewHelper calls here use this activity context.
     */
    private Context mContext;

    public PlugSettingsPage(MainFragment host) {
        super(host.getActivity().getApplicationContext());
        this.host = host;
        mContext = this.host.getActivity();
        init();
    }

    /**
     * Loading comes before building the views because initViews writes these fields into the views
     * and picks the hidden row from model.
     */
    private void init() {
        loadSettings();
        initViews();
    }

    /**
     * Must run after the layout is inflated; any id that findViewById does not resolve is skipped
     * instead of causing a NullPointerException.
     */
    private void bindClickListeners() {
        int[] switches = new int[]{
                R.id.sp_plug_settings_notify,
                R.id.sp_plug_settings_push,
                R.id.sp_plug_settings_schedule,
                R.id.sp_plug_settings_advance,
                R.id.sp_plug_settings_budget,
        };

        int[] textViews = new int[]{
                R.id.sp_plug_settings_name,
                R.id.sp_plug_settings_password
        };

        int[] buttons = new int[]{
                R.id.sp_plug_settings_reset_button,
                R.id.sp_plug_settings_help_button,
                R.id.sp_plug_settings_about_button
        };

        for (int resId : switches) {
            LinearLayout switchLayout = (LinearLayout) findViewById(resId);
            if (switchLayout != null) {
                switchLayout.setOnClickListener(this);
            }
        }

        for (int resId : textViews) {
            TextView textView = (TextView) findViewById(resId);
            if (textView != null) {
                textView.setOnClickListener(this);
            }
        }

        for (int resId : buttons) {
            Button button = (Button) findViewById(resId);
            if (button != null) {
                button.setOnClickListener(this);
                button.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * The button's current image records the state: m_off means the fields are masked, so a tap
     * shows plain text and switches to m_on, and the next tap reverses both. Both fields always
     * change together.
     */
    private static void togglePasswordVisibility(Dialog dialog, MyImageButton button, View v) {
        EditText passwordField = (EditText) dialog.findViewById(R.id.plug_settings_new_password);
        EditText confirmPasswordField = (EditText) dialog.findViewById(R.id.plug_settings_cnew_password);

        if (button.getImageResource() == R.drawable.m_off) {
            button.setImageResource(R.drawable.m_on);
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            button.setImageResource(R.drawable.m_off);
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Moves the caret to the end of each field's text after the transformation change, so
        // typing continues after the last character.
        passwordField.setSelection(passwordField.getText().toString().length());
        confirmPasswordField.setSelection(confirmPasswordField.getText().toString().length());
    }
    /**
     * Replaces the view's text with one asterisk per character, so "secret12" becomes "********".
     * The real value is overwritten, so the view must get the plain password again before each
     * call, as refreshView and initViews do.
     */
    private void setHidePassWord(TextView passwordView) {
        // 获取文本长度
        int length = passwordView.getText().toString().length();

        // 创建星号字符串
        String stars = "";
        for (int i = 0; i < length; i++) {
            stars += "*";
        }

        // 直接设置
        passwordView.setText(stars);
    }


    /**
     * Sends the new name as a set command, then updates deviceLabel locally without waiting for
     * the job to finish.
     */
    private void setName(String name) {
        NameConfig config = new NameConfig();
        config.basic.name = name;

        String jsonConfig = host.getUiController().buildSetCommand(config);
        host.getUiController().runJob(2, jsonConfig, 0);
        // Both old values are captured, so restoreSettings returns to the state before this call;
        // the password does not change here, so restoring it writes back the same value.
        savedName = DeviceState.getInstance().deviceLabel;
        savedPassword = DeviceState.getInstance().devicePassword;
        DeviceState.getInstance().deviceLabel = name;

    }

    /**
     * The username is the device id. It and the new password are both encoded with the same cipher
     * before going into the JSON body. The plain password is then stored in devicePassword, after its
     * old value has been captured.
     */
    private void setPassWord(String password) {
        CipherManager.Cipher2 cipherManager = CipherManager.getCipher();
        String encryptedUsername = cipherManager.encode(DeviceState.getInstance().deviceUsername.getBytes());
        String encryptedPassword = cipherManager.encode(password.getBytes());

        LoginConfig config = new LoginConfig();
        LoginConfig.Credentials credentials = config.basic;
        credentials.username = encryptedUsername;
        credentials.password = encryptedPassword;

        String jsonConfig = host.getUiController().buildSetCommand(config);
        host.getUiController().runJob(3, jsonConfig, 0);

        savedName = DeviceState.getInstance().deviceLabel;
        savedPassword = DeviceState.getInstance().devicePassword;
        DeviceState.getInstance().devicePassword = password;

    }

    /**
     * On the positive button the entry is validated by tag. A failed check only shows the error
     * view and leaves the dialog open, and a passed check sends the change and cancels the dialog.
     * The negative button just cancels, and any other button value is ignored.
     */
    @Override
    public void onDialogButtonClick(String tag, Dialog dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                if (tag.equals("changeName")) {
                    EditText newNameField = (EditText) dialog.findViewById(R.id.sp_own_dialog_change_name_new_name);
                    String newName = newNameField.getText().toString();
                    // Only an empty entry is rejected here; a name made only of spaces passes and
                    // is sent.
                    if (newName.length() < 1) {
                        dialog.findViewById(R.id.sp_own_dialog_change_name_name_error).setVisibility(View.VISIBLE);
                    } else {
                        setName(newName);
                        dialog.cancel();
                    }
                } else if (tag.equals("changePass")) {
                    EditText newPasswordField = (EditText) dialog.findViewById(R.id.plug_settings_new_password);
                    EditText confirmPasswordField = (EditText) dialog.findViewById(R.id.plug_settings_cnew_password);
                    String newPassword = newPasswordField.getText().toString();
                    String confirmPassword = confirmPasswordField.getText().toString();

                    // Checks run in a fixed order, and only the first failure is shown. Two empty
                    // fields give the no-password message, "abc" gives the length message, and
                    // "abcdefgh" with "abcdefgi" gives the mismatch message.
                    if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
                        TextView errorView = (TextView) dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error);
                        errorView.setText(R.string.sp_add_plug_no_password);
                        dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error).setVisibility(View.VISIBLE);
                    } else if (newPassword.length() < 8 || confirmPassword.length() < 8) {
                        TextView errorView = (TextView) dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error);
                        errorView.setText(R.string.m_err_password_len);
                        dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error).setVisibility(View.VISIBLE);
                    } else if (!newPassword.equals(confirmPassword)) {
                        TextView errorView = (TextView) dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error);
                        errorView.setText(R.string.sp_home_password_wrong);
                        dialog.findViewById(R.id.sp_own_dialog_change_pw_password_error).setVisibility(View.VISIBLE);
                    } else {
                        setPassWord(newPassword);
                        dialog.cancel();
                    }
                }
                break;
            case Dialog.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }

    /**
     * Applies the length limit first and strips the characters listed in disallowedChars only when
     * that limit accepted the insertion unchanged. When the length filter trims or rejects the
     * input, its result is returned as is.
     */
    private static class NameLengthFilter extends InputFilter.LengthFilter {
        private boolean filterSpecialChars;

        NameLengthFilter(int max, boolean filterSpecial) {
            super(max);
            this.filterSpecialChars = filterSpecial;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence parentFilter = super.filter(source, start, end, dest, dstart, dend);
            if (parentFilter == null && filterSpecialChars) {
                // Deletes in place, walking backward so a deletion does not shift indices the loop
                // has yet to visit. Returning source makes the edited builder the replacement
                // text, so typing "a/b" inserts "ab".
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sb = (SpannableStringBuilder) source;
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);
                        String disallowedChars = "\\/:*?\"<>|";
                        if (disallowedChars.contains(currentChar + "")) {
                            sb.delete(i, i + 1);
                        }
                    }
                    return source;
                } else {
                    // For any other source type, builds a new string from the allowed characters
                    // of start to end. Any spans on the source are not carried over.
                    StringBuilder sb = new StringBuilder();
                    for (int j = start; j < end; j++) {
                        char currentChar = source.charAt(j);
                        String disallowedChars = "\\/:*?\"<>|";
                        if (!disallowedChars.contains(currentChar + "")) {
                            sb.append(currentChar);
                        }
                    }
                    return sb.toString();
                }
            } else {
                return parentFilter;
            }
        }
    }

    @Override
    public void onEditButtonClick() {

    }

    /**
     * An exact, case-sensitive match on the one model checked here sends a result back to the
     * context. Every other model broadcasts the previous-page action instead.
     */
    @Override
    public void onLeftButtonClick() {
        // 判断设备类型
        if (model.equals("SP-1101W")) {
            ViewHelper.sendBackResult(mContext, Activity.RESULT_OK);
        } else {
            // 其他设备的行为
            ViewHelper.sendBroadcastAction(mContext, "com.garmetra.airbox.smartplug.mainframe.action.previous");
        }
    }


    /**
     * Runs when a tagged dialog is shown, and sets up fields before the user types. Maximum
     * lengths come from the job chain's power config, so they follow the device's limits.
     */
    @Override
    public void onDialogShow(String tag, Dialog dialog) {
        if (tag.equals("changeName")) {
            TextView textView = (TextView) dialog.findViewById(R.id.sp_own_dialog_change_name_old_name);
            // Shows the name as of the last loadSettings call, not necessarily a value read from
            // the device just now.
            textView.setText(deviceName);
            EditText editText = (EditText) dialog.findViewById(R.id.sp_own_dialog_change_name_new_name);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new NameLengthFilter(host.getJobChain().getPowerConfig().basic.nameMaxLen, true);
            editText.setFilters(filters);

        } else if (tag.equals("changePass")) {
            EditText newPasswordField = (EditText) dialog.findViewById(R.id.plug_settings_new_password);
            EditText confirmPasswordField = (EditText) dialog.findViewById(R.id.plug_settings_cnew_password);
            // The same LengthFilter instance is set on both fields, so the new password and its
            // confirmation share one maximum.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new android.text.InputFilter.LengthFilter(host.getJobChain().getPowerConfig().basic.passwordMaxLen);
            newPasswordField.setFilters(filters);
            confirmPasswordField.setFilters(filters);

            // Both fields start masked and the button starts as m_off, which matches the state
            // that togglePasswordVisibility reads from the image.
            newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

            MyImageButton showPasswordButton = (MyImageButton) dialog.findViewById(R.id.settings_dialog_show_pw_button);
            showPasswordButton.setImageResource(R.drawable.m_off);
            showPasswordButton.setOnClickListener(v -> togglePasswordVisibility(dialog, showPasswordButton, v));
        }
    }

    @Override
    public void onRightButtonClick() {

    }

    /**
     * Reloads from DeviceState, then masks again, because setHidePassWord replaces the view's text
     * with asterisks and so needs the plain password set first.
     */
    @Override
    public void refreshView() {
        loadSettings();
        nameView.setText(deviceName);
        passwordView.setText(password);
        setHidePassWord(passwordView);
    }


    /**
     * Inflates the layout into this page, binds listeners, fills the name, username and password
     * views, then hides one row for each of two models. Here the model is matched
     * case-insensitively.
     */
    public void initViews() {
        LayoutInflater.from(mContext).inflate(R.layout.sp_plug_setting_page, this, true);
        bindClickListeners();
        nameView = (TextView) findViewById(R.id.sp_plug_settings_name);
        passwordView = (TextView) findViewById(R.id.sp_plug_settings_password);
        usernameView = (TextView) findViewById(R.id.sp_plug_settings_username);
        nameView.setText(deviceName);
        usernameView.setText(username);
        passwordView.setText(password);
        setHidePassWord(passwordView);

        if (model.equalsIgnoreCase("SP-1101W")) {

            findViewById(R.id.sp_plug_settings_budget).setVisibility(GONE);
        } else if (model.equalsIgnoreCase("SP-2110W")) {

            findViewById(R.id.sp_plug_settings_notify).setVisibility(GONE);
        }
    }

    /**
     * Copies four values from the DeviceState singleton; the constructor path and refreshView both
     * call it, so the fields always reflect the singleton as of the latest call.
     */
    public void loadSettings() {
        deviceName = DeviceState.getInstance().deviceLabel;
        username = DeviceState.getInstance().deviceUsername;
        password = DeviceState.getInstance().devicePassword;
        model = DeviceState.getInstance().deviceModel;
    }

    /**
     * Writes back whatever the latest setName or setPassWord captured. Before either has run, both
     * saved fields are null, and those nulls are what get written.
     */
    public void restoreSettings() {
        DeviceState.getInstance().deviceLabel = savedName;
        DeviceState.getInstance().devicePassword = savedPassword;
    }

    /**
     * Rows that edit a value open a dialog whose tag links it to onDialogShow and
     * onDialogButtonClick. Rows that lead elsewhere pass a fixed number to
     * ViewHelper.sendNextTarget.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sp_plug_settings_advance:
                ViewHelper.sendNextTarget(mContext, 0);
                break;
            case R.id.sp_plug_settings_budget:
                ViewHelper.sendNextTarget(mContext, 1);

                break;
            case R.id.sp_plug_settings_name:
                DialogFactory.showLayoutDialog(this, R.string.dialog_change_name_title, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_change_name, "changeName", host.getFragmentManager());
                break;
            case R.id.sp_plug_settings_notify:
                ViewHelper.sendNextTarget(mContext, 3);
                break;
            case R.id.sp_plug_settings_password:
                DialogFactory.showLayoutDialog(this, R.string.m_change_password, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_change_pw, "changePass", host.getFragmentManager());
                break;
            case R.id.sp_plug_settings_push:
                ViewHelper.sendNextTarget(mContext, 10);
                break;
            case R.id.sp_plug_settings_schedule:
                ViewHelper.sendNextTarget(mContext, 13);
                break;
        }
    }

    /**
     * The left button gets the back icon, while the right and edit buttons keep their current
     * images; the visibility argument is passed to all three.
     */
    @Override
    public void setBtnStyle(int visibility) {
        ViewHelper.updateButtonState(host.leftButton, R.drawable.m_back, 0,visibility);
        ViewHelper.updateButtonState(host.rightButton, host.rightButton.getImageResource(), 8,visibility);
        ViewHelper.updateButtonState(host.editButton, host.editButton.getImageResource(), 8, visibility);
    }

    /**
     * Fades the header title to this page's fixed title string.
     */
    @Override
    public void setTitle() {
        ViewHelper.fadeOutAndSetResource(host.titleText, R.string.sp_title_plugsettings);
    }
}
