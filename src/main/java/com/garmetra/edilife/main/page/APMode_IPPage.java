/*
 * Holds four text fields for a static IPv4 setup: address, mask, gateway and DNS. One shared input
 * filter rejects any keystroke or paste that would leave a field outside the shape of a partial
 * dotted address or with a part above 255. validate then requires each field to have four
 * dot-separated parts, stopping at the first that does not, and the getters return the raw text.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garmetra.edilife.R;

public class APMode_IPPage extends FrameLayout {

    private EditText        ipEdit;
    private EditText        maskEdit;
    private EditText        gatewayEdit;
    private EditText        dnsEdit;

    public APMode_IPPage(Context context)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_ip_page, this, true);
        ipEdit = (EditText) findViewById(R.id.m_ap_mode_ip_edt_ipaddr);
        maskEdit = (EditText) findViewById(R.id.m_ap_mode_ip_edt_mask);
        gatewayEdit = (EditText) findViewById(R.id.m_ap_mode_ip_edt_gateway);
        dnsEdit = (EditText) findViewById(R.id.m_ap_mode_ip_edt_dns);
        // One filter array is shared by all four fields; the filter keeps no state of its own.
        InputFilter[] filters = {
                (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) ->
                    ipInputFilter(source, start, end, dest, dstart, dend)
        };
        ipEdit.setFilters(filters);
        maskEdit.setFilters(filters);
        gatewayEdit.setFilters(filters);
        dnsEdit.setFilters(filters);
    }


    private boolean isValidIp(@NonNull String ipaddr) {
        String[] ipfields = ipaddr.split("\\.");
        return ( 4 == ipfields.length );
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }


    /**
     * Builds the text the field would hold after the edit and checks it against up to four groups
     * of 1 to 3 digits separated by dots, with a trailing dot allowed. Returning "" rejects the
     * edit and null accepts it; deletions (end == start) are always accepted.
     */
    private static CharSequence ipInputFilter(
            CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if ( end > start ) {
            String c = dest.toString();
            String inputed = c.substring(0, dstart) + source.subSequence(start, end) + c.substring(dend);
            if ( !inputed.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?") ) {
                return "";
            }
            String[] ipseg = inputed.split("\\.");
            for ( int i = 0; i < ipseg.length; i++ ) {
                if ( Integer.valueOf(ipseg[i]) > 255 ) {
                    return "";
                }
            }
        }
        return null;
    }


    /**
     * A null field falls back to the address field; either way the field gets focus and the soft
     * keyboard is requested for it.
     */
    private void focusField(EditText field) {
        if (field == null) {
            field = ipEdit;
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


    private void showToast(String message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    private void showError(String message)
    {
        post(() -> showToast(message));
    }


    /**
     * Checks address, mask, gateway and DNS in that order; the first field without four parts gets
     * a toast and focus, and false is returned.
     */
    public boolean validate()
    {
        if (!isValidIp( ipEdit.getText().toString())) {
            showError(getResources().getString(R.string.m_input_ipaddr));
            focusFieldLater(ipEdit);
            return false;
        }
        if (!isValidIp(maskEdit.getText().toString())) {
            showError(getResources().getString(R.string.m_input_mask));
            focusFieldLater(maskEdit);
            return false;
        }
        if (!isValidIp(gatewayEdit.getText().toString())) {
            showError(getResources().getString(R.string.m_input_gateway));
            focusFieldLater(gatewayEdit);
            return false;
        }
        if (!isValidIp(dnsEdit.getText().toString())) {
            showError(getResources().getString(R.string.m_input_dns));
            focusFieldLater(dnsEdit);
            return false;
        }
        postHideKeyboard();
        return true;
    }


    public void postHideKeyboard()
    {
        post(() -> hideKeyboard());
    }


    public String getDNS()
    {
        return dnsEdit.getText().toString();
    }


    public String getGateway()
    {
        return gatewayEdit.getText().toString();
    }


    public String getIPAddr()
    {
        return ipEdit.getText().toString();
    }


    public String getMask()
    {
        return maskEdit.getText().toString();
    }


    public void focusFieldLater(EditText field)
    {
        post(() -> focusField(field));
    }


    @ Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Focuses the address field only when the page and all its ancestors are visible; any
        // other change hides the keyboard.
        if (visibility == VISIBLE && isShown()) {
            focusFieldLater(ipEdit);
        }
        else {
            postHideKeyboard();
        }
    }
}
