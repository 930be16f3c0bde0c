/*
 * Collects the settings for joining a network with a hidden SSID: the SSID, channel, security
 * type, password and WEP key slot. The channel and security spinners store their selection in
 * fields as the user picks, and getChannel, getAuth and getEncry turn those fields into values for
 * the caller. The security selection also decides which of the password and WEP sections are
 * visible. validateInput checks the SSID and, unless the first security entry is selected, the
 * password. Focus, keyboard and toast actions are queued with post to run on the UI thread.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmetra.edilife.R;

public class APMode_HiddenSSIDPage extends FrameLayout
{
    /**
     * 1-based channel number taken from the channel spinner position.
     */
    private int channel;
    private EditText ssidEdit;
    private Spinner channelSpinner;
    private Spinner securitySpinner;
    /**
     * Number of entries in the loaded security list; securityIndex counts down from it, so
     * securityIndex == securityCount means the first entry.
     */
    private int securityCount;
    private int securityIndex;
    private LinearLayout wepLayout;
    private RadioGroup wepKeyGroup;
    private LinearLayout passwordLayout;
    private EditText passwordEdit;
    private ImageButton showPasswordButton;

    public APMode_HiddenSSIDPage(Context context, String modelName)
    {
        super(context);
        LayoutInflater.from(context).inflate(
                R.layout.m_ap_mode_hidden_ssid_page, this, true);
        ssidEdit = (EditText) findViewById(R.id.m_ap_mode_hidden_edt_ssid);
        channelSpinner = (Spinner) findViewById(R.id.m_ap_mode_hidden_spn_channel);

        ArrayAdapter<CharSequence> channelSpinnerAdapter = ArrayAdapter.createFromResource(context,
                R.array.m_ary_wifi_channel_2g, R.layout.m_lay_spinner_item);
        channelSpinnerAdapter.setDropDownViewResource(R.layout.m_lay_spinner_item);
        channelSpinner.setAdapter(channelSpinnerAdapter);
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 becomes channel 1, position 1 channel 2, and so on.
                channel = position + 1;
            }

            @ Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        channelSpinner.setSelection(0);

        securitySpinner = (Spinner) findViewById(R.id.m_ap_mode_hidden_spn_security);

        // The model name picks which security list is loaded, so securityCount and the meaning of
        // each position depend on the device model.
        ArrayAdapter<CharSequence> securitySpinnerAdapter = ArrayAdapter.createFromResource(context,
                modelName.equalsIgnoreCase("SP-2110W") ? R.array.m_ary_wifi_security_for_2110W : R.array.m_ary_wifi_security,
                R.layout.m_lay_spinner_item);
        securityCount = securitySpinnerAdapter.getCount();
        channelSpinnerAdapter.setDropDownViewResource(R.layout.m_lay_spinner_item);
        securitySpinner.setAdapter(securitySpinnerAdapter);
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @ Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Reverses the position: the first entry gives securityCount and the last gives 1.
                // With 6 entries, position 0 gives 6, position 5 gives 1 and position 1 gives 5.
                securityIndex = securityCount - position;
                if (securityIndex == securityCount)
                {
                    // The first entry is the open setting, so neither the password nor the WEP
                    // section is needed.
                    wepLayout.setVisibility(GONE);
                    passwordLayout.setVisibility(GONE);
                    postHideKeyboard();
                }
                else if (securityIndex == 1)
                {
                    // Indexes 1 to 4 need a password only; getAuth and getEncry map them to
                    // WPA2PSK or WPAPSK with AES or TKIP.
                    wepLayout.setVisibility(GONE);
                    passwordLayout.setVisibility(VISIBLE);
                    focusFieldLater(passwordEdit);
                }
                else if (securityIndex == 2)
                {
                    wepLayout.setVisibility(GONE);
                    passwordLayout.setVisibility(VISIBLE);
                    focusFieldLater(passwordEdit);
                }
                else if (securityIndex == 3)
                {
                    wepLayout.setVisibility(GONE);
                    passwordLayout.setVisibility(VISIBLE);
                    focusFieldLater(passwordEdit);
                }
                else if (securityIndex == 4)
                {
                    wepLayout.setVisibility(GONE);
                    passwordLayout.setVisibility(VISIBLE);
                    focusFieldLater(passwordEdit);
                }
                else
                {
                    // Any other index is WEP, which also shows the choice of key slot.
                    wepLayout.setVisibility(VISIBLE);
                    passwordLayout.setVisibility(VISIBLE);
                    postHideKeyboard();
                }
            }

            @ Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts on the first entry, which the countdown treats as the open setting.
        securitySpinner.setSelection(0);

        wepLayout = (LinearLayout) findViewById(R.id.m_ap_mode_hidden_lay_wep);
        wepKeyGroup = (RadioGroup) findViewById(R.id.m_ap_mode_hidden_grp_wep_key);
        passwordLayout = (LinearLayout) findViewById(R.id.m_ap_mode_hidden_lay_password);
        passwordEdit = (EditText) findViewById(R.id.m_ap_mode_hidden_edt_password);
        showPasswordButton = (ImageButton) findViewById(R.id.m_ap_mode_hidden_btn_show_password);
        // The tag holds the show-password state as a Boolean, starting false (masked).
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener((View button) -> {
                togglePasswordVisibility(button);
        });
    } /* end constructor */


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }


    /**
     * Flips the Boolean tag and switches the single password field between plain and masked text,
     * changing the icon to match.
     */
    private void togglePasswordVisibility(View button) {
        showPasswordButton.setTag(!(boolean)showPasswordButton.getTag());
        if ( true == (Boolean) showPasswordButton.getTag() ) {
            showPasswordButton.setImageResource(R.drawable.m_on);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else {
            showPasswordButton.setImageResource(R.drawable.m_off);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    /**
     * A null field falls back to the SSID field; either way the field gets focus and the soft
     * keyboard is requested for it.
     */
    private void focusField(EditText field) {
        if (field == null) {
            field = ssidEdit;
            field.requestFocus();
            InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(field, 0);
        }
        else {
            field.requestFocus();
            InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(field, 0);
        }
    }


    private void showToast(String message)
    {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Maps securityIndex to the auth type: OPEN for the first entry, WPA2PSK for 1 and 2, WPAPSK
     * for 3 and 4, and OPEN for the remaining WEP entries, which getEncry tells apart.
     */
    public String getAuth() {
        if (securityIndex == securityCount)
        {
            return "OPEN";
        }
        else if (securityIndex == 1)
        {
            return "WPA2PSK";
        }
        else if (securityIndex == 2)
        {
            return "WPA2PSK";
        }
        else if (securityIndex == 3)
        {
           return "WPAPSK";
        }
        else if (securityIndex == 4)
        {
            return "WPAPSK";
        }
        else
        {
            return "OPEN";
        }
    }


    public int getChannel()
    {
        return channel;
    }


    /**
     * Pairs with getAuth: NONE for the first entry, AES for 1 and 3, TKIP for 2 and 4, and WEP for
     * every other index.
     */
    public String getEncry() {
        if (securityIndex == securityCount)
        {
            return "NONE";
        }
        else if (securityIndex == 1)
        {
            return "AES";
        }
        else if (securityIndex == 2)
        {
            return "TKIP";
        }
        else if (securityIndex == 3)
        {
            return "AES";
        }
        else if (securityIndex == 4)
        {
            return "TKIP";
        }
        else
        {
            return "WEP";
        }
    }

    public String getPassword()
    {
        return passwordEdit.getText().toString();
    }

    public String getSSID()
    {
        return ssidEdit.getText().toString();
    }


    /**
     * Returns the checked WEP key slot as 1 to 4, or -1 when no radio button is checked.
     */
    public int getWEPKeyIndex()
    {
        if (wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_hidden_btn_wep_key_1 )
        {
            return 1;
        }
        else if (wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_hidden_btn_wep_key_2)
        {
            return 2;
        }
        else if (wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_hidden_btn_wep_key_3)
        {
            return 3;
        }
        else if (wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_hidden_btn_wep_key_4)
        {
            return 4;
        }
        else
        {
            return -1;
        }
    }


    /**
     * Requires an SSID, and a non-empty password for any security entry but the first; no minimum
     * length or WEP key slot is checked here.
     */
    public boolean validateInput()
    {
        if (ssidEdit.getText().toString().length() == 0) {
            showError(getResources().getString(R.string.m_input_ssid));
            focusFieldLater(ssidEdit);
            return false;
        }

        if (securityIndex != securityCount)
        {
            if (passwordEdit.getText().toString().length() == 0)
            {
                showError(getResources().getString(R.string.m_input_password));
                focusFieldLater(passwordEdit);
                return false;
            }
        }

        postHideKeyboard();

        return true;
    }

    public void  postHideKeyboard()
    {
        post(() -> hideKeyboard());
    }

    @ Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Focuses the SSID field only when the page and all its ancestors are visible; any other
        // change hides the keyboard.
        if (visibility == VISIBLE && isShown()) {
            focusFieldLater(ssidEdit);
        }
        else {
            postHideKeyboard();
        }
    }


    public void focusFieldLater(EditText field)
    {
        post(() -> focusField(field));
    }


    public void showError(String message)
    {
        post(() -> showToast(message));
    }
}
