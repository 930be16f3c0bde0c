/*
 * Shows a login form for one device on the local network and turns its input into a login call on
 * a LifeManager. The constructor inflates the layout, fixes the username to "admin" and disables
 * it, so only the password is normally typed. A caller can check the fields with validateInput,
 * send the request with login, and report failures through showUnableConnect or
 * showIncorrectLogin. Toasts, focus and keyboard changes are queued with post, so they run on the
 * view's UI thread after the current call returns.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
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

import app.device.model.DeviceState2;
import app.device.model.JsonUtils;
import app.device.model.LoginRequest;

/**
 * The type Lan login page.
 */
public class LANLoginPage extends FrameLayout {
    /**
     * Set once in the constructor; macAddr and duid are read by login and exposed through the
     * getters.
     */
    private String macAddr;
    private String duid;
    private String serverAddr;
    private int serverPort;

    private ImageButton showPasswordButton;
    private EditText usernameField;
    private EditText passwordField;

    /**
     * Instantiates a new Lan login page.
     *
     * @param context    the context
     * @param uid        the uid
     * @param macAddr    the mac addr
     * @param serverAddr the server addr
     * @param serverPort the server port
     */
    public LANLoginPage(Context context, String uid, String macAddr, String serverAddr, int serverPort) {
        super(context);

        this.duid = uid;
        this.macAddr = macAddr;
        this.serverAddr = serverAddr;
        this.serverPort = serverPort;

        LayoutInflater.from(context).inflate(R.layout.m_login_page, this, true);

        this.usernameField = findViewById(R.id.m_login_username);
        this.passwordField = findViewById(R.id.m_login_password);
        this.showPasswordButton = findViewById(R.id.m_login_btn_show_pwd);
        // The tag holds a Boolean for whether the password is shown; it starts false, so the first
        // tap reveals it.
        this.showPasswordButton.setTag( false );
        this.showPasswordButton.setOnClickListener(v -> {
            togglePasswordVisible(v);
        });
        // The username is fixed and not editable, so focusField and showIncorrectLogin send focus
        // to the password field instead.
        this.usernameField.setText("admin");
        this.usernameField.setEnabled(false);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( this.getWindowToken(), 0);
    }

    private void togglePasswordVisible(View view) {
        // Flips the stored Boolean first, then picks icon and transformation from the new value:
        // true shows plain text, false masks it again.
        showPasswordButton.setTag( !(Boolean)showPasswordButton.getTag() );

        if( true == (Boolean)showPasswordButton.getTag() ) {
            showPasswordButton.setImageResource( R.drawable.m_on );
            passwordField.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
        }
        else {
            showPasswordButton.setImageResource( R.drawable.m_off );
            passwordField.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        }
    }

    private void focusField(EditText field) {
        if( null == field ) {
            // With no field given, focus goes to the username if it is editable; because the
            // constructor disables it, this lands on the password field.
            View focused = usernameField.isEnabled() ? usernameField : passwordField;
            focused.requestFocus();
            InputMethodManager imm = (InputMethodManager)focused.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focused, 0);

        } else {
            field.requestFocus();
            InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(field, 0);
        }
    }

    private void showToast(String msg) {
        Toast t = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    private void postToast(String msg) {
        // Queues the toast through post, so the caller need not be on the UI thread.
        this.post(()->showToast(msg));
    }

    /**
     * Validate input boolean.
     *
     * @return the boolean
     */
    public boolean validateInput() {
        // Fields are checked in order, so an empty username is reported before the password; on
        // the first empty one the method toasts, moves focus there and returns false without
        // hiding the keyboard.
        if( 0 == usernameField.getText().toString().length() ) {
            postToast(getResources().getString( R.string.m_input_username ));
            postFocus(usernameField);
            return false;
        }
        else if( 0 == passwordField.getText().toString().length() ) {
            postToast(getResources().getString( R.string.m_input_password ));
            postFocus(passwordField);
            return false;
        }
        // Both fields are non-empty here, so the keyboard is hidden before true is returned.
        postHideKeyboard();
        return true;
    }

    /**
     * Show unable connect.
     */
    public void showUnableConnect() {
        postToast(getResources().getString( R.string.m_unable_connect ));
    }

    /**
     * Show incorrect login.
     */
    public void showIncorrectLogin() {
        postToast(getResources().getString( R.string.m_incorrect_login ));
        // Sends focus back to the first field the user can edit, so the credentials can be
        // retyped.
        if( this.usernameField.isEnabled() )
            postFocus(this.usernameField);
        else
            postFocus(this.passwordField);
    }

    /**
     * Gets duid.
     *
     * @return the duid
     */
    public String getDUID() {
        return duid;
    }

    /**
     * Gets mac addr.
     *
     * @return the mac addr
     */
    public String getMacAddr() {
        return macAddr;
    }

    /**
     * Gets password.
     *
     * @return the password
     */
    public String getPassword() {
        // Reads the field at call time, so it reflects whatever is typed now, not the value seen
        // at validation.
        return passwordField.getText().toString();
    }

    /**
     * Gets username.
     *
     * @return the username
     */
    public String getUsername() {
        return usernameField.getText().toString();
    }

    /**
     * Post hide keyboard.
     */
    public void postHideKeyboard() {
        this.post( this::hideKeyboard );
    }

    /**
     * Login.
     *
     * @param manager the manager
     * @param toAddr  the to addr
     * @param openPort the open port
     */
    public void login( LifeManager manager, String toAddr, String openPort ){
        DeviceState2 state = new DeviceState2();
        // The request carries the duid, both field values and the given openPort; it is serialized
        // to JSON as the first argument to manager.login.
        LoginRequest req = new LoginRequest( duid, usernameField.getText().toString(), passwordField.getText().toString(), openPort );
        String dataJson = JsonUtils.toJson( req );
        // The second payload is a "get" command addressed to toAddr with this device's duid and
        // MAC and a freshly created DeviceState2.
        String dataString = JsonUtils.buildCommandJson( toAddr, duid, macAddr, "get", state );
        manager.login( dataJson, dataString );
    }

    /**
     * Post focus.
     *
     * @param field the field
     */
    public void postFocus( EditText field ) {
        this.post( ()->focusField(field) );
    }

    @Override
    protected void onVisibilityChanged( View changedView, int visibility ) {
        super.onVisibilityChanged( changedView, visibility );
        // isShown also requires every ancestor to be visible, so the password gets focus only when
        // the page is really on screen; any other change hides the keyboard.
        if( View.VISIBLE == visibility && this.isShown() ) {
            postFocus( passwordField );
        }
        else {
            postHideKeyboard();
        }
    }
}
