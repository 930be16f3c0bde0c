/*
 * Edits the email notification settings of the current device from one settings page. On build and
 * on each refresh, loadSettings reads the host's shared NotificationConfig and DeviceState into
 * fields and fills four address tables: three provider presets and one manual SMTP table. The
 * mail-provider spinner then picks which table is visible, and the switch buttons flip the boolean
 * fields. A usage alarm can only be switched once a positive budget limit exists; otherwise a
 * price dialog opens first. saveSettings checks the visible table, then sends either a test
 * request or a set command, and applySavedSettings copies the last set payload back into the
 * config.
 */
package com.garmetra.edilife.smartplug.page;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cgi.CipherManager;
import app.cgi.DialogFactory;
import app.cgi.ViewHelper;
import app.data.PowerBudgetSettings;
import app.device.settings.NotificationConfig;
import app.device.settings.SmtpRequest;
import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.mainframe.MainFragment;
import app.plug.PlugNotifySettings;
import app.state.DeviceState;
import app.timezone.StringSpinnerAdapter;

import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.widget.MyImageButton;

import java.math.BigDecimal;

/**
 * Acts as its own click, dialog-button, title-bar and page-callback listener, so every handler
 * below branches on the clicked view, its id or the dialog tag. The fields hold the editable copy
 * of the settings between loadSettings and saveSettings.
 */
public class EmailNotifyPage extends BasePage implements View.OnClickListener, DialogButtonListener, ActionListener, BasePage.PageCallbacks {

    /**
     * Master notification switch; its icon and the visibility of the whole detail block follow
     * notifyEnabled.
     */
    private ImageButton notifySwitch;
    private TextView passwordView;
    private ImageButton showPasswordButton;
    /**
     * Chooses the icon and the masking for the preset tables' password fields in
     * updatePasswordVisibility; it starts false, so those fields start masked.
     */
    private boolean showPassword = false;
    /**
     * Masking state for the manual table's password field only; flipped by showPasswordButton in
     * onClick and reapplied by setupSecurityType.
     */
    private boolean showUserPassword = false;
    private View userTable;
    /**
     * Starts as an empty string so updateNotifyVisibility can call equalsIgnoreCase on it;
     * loadSettings replaces it with the model from DeviceState.
     */
    private String deviceModel = "";
    /**
     * These nine flags mirror the switch icons: loadSettings reads them from the config, onClick
     * and the price dialog flip them, and saveSettings writes them out as ints.
     */
    private boolean notifyEnabled;
    private boolean actionAlarmEnabled;
    private boolean dailyUsageAlarmEnabled;
    private boolean weeklyUsageAlarmEnabled;
    private boolean monthUsageAlarmEnabled;
    private boolean dailyReportEnabled;
    private boolean weeklyReportEnabled;
    private boolean monthReportEnabled;
    private boolean reconnectEnabled;
    /**
     * loadSettings turns a null server, return address, recipient, account or password into an
     * empty string, so the spinner logic and isSettingsChanged can call methods on them without
     * null checks.
     */
    private String smtpServer;
    /**
     * Budget limits shown for the three usage alarms, read from DeviceState rounded to three
     * decimals and replaced by a price typed into the price dialog; saveSettings sends only
     * non-zero ones.
     */
    private BigDecimal dailyPrice;
    private BigDecimal weeklyPrice;
    private BigDecimal monthPrice;
    private String recipient;
    private String emailAddress;
    private String account;
    private String password;
    /**
     * Port as loaded; -1 leaves the manual port field unfilled.
     */
    private int smtpPort;
    /**
     * Index into the security spinner, in the option order built by setupSecurityType: 0 none, 1
     * SSL, 2 TLS.
     */
    private int securityType;
    private ImageButton authenButton;
    private boolean authenEnabled = false;
    /**
     * Which usage alarm the open price dialog belongs to: 0 day, 1 week, anything else month. It
     * is set by checkUsagePrice and read back when the dialog's positive button is pressed.
     */
    private int usageType;
    /**
     * Activity context used for inflation and string lookup; the superclass is given the
     * application context instead.
     */
    private Context context;
    private MainFragment pageHost;
    /**
     * Set when the save-after-test dialog is shown; only setShowSaveMailDialog clears it, so the
     * owner of the page must reset it.
     */
    private boolean saveMailDialogShown = false;
    /**
     * Last test-mail request sent by saveSettings(true); isSettingsChanged reads it and assumes it
     * is non-null.
     */
    private SmtpRequest pendingSettings;
    /**
     * Last set payload built by saveSettings(false), one type per device branch, kept so
     * applySavedSettings can copy it into the config.
     */
    private PlugNotifySettings savedSettings;
    private PowerBudgetSettings savedPlugSettings;

    /**
     * Returns the address typed into the table that matches the spinner position, or an empty
     * string if the spinner is missing. Each table has its own field with the same id, so the
     * lookup must be scoped to the table view; a page-wide findViewById would return the first
     * match.
     */
    private String getCurrentAddress() {
        int providerIndex = -1;
        Spinner spinner = (Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice);
        if (spinner != null) {
            providerIndex = spinner.getSelectedItemPosition();
        }
        switch (providerIndex) {
            case 0: {
                View gmailTable = findViewById(R.id.sp_emailnotify_gmail_table);
                EditText emailInput = (EditText) gmailTable.findViewById(R.id.sp_email_addr);
                return emailInput.getText().toString();
            }
            case 1: {
                View yahooTable = findViewById(R.id.sp_emailnotify_yahoo_table);
                EditText emailInput = (EditText) yahooTable.findViewById(R.id.sp_email_addr);
                return emailInput.getText().toString();
            }
            case 2: {
                View hotmailTable = findViewById(R.id.sp_emailnotify_hotmail_table);
                EditText emailInput = (EditText) hotmailTable.findViewById(R.id.sp_email_addr);
                return emailInput.getText().toString();
            }
            case 3: {
                View manualTable = findViewById(R.id.sp_emailnotify_user_table);
                EditText emailInput = (EditText) manualTable.findViewById(R.id.sp_email_addr);
                return emailInput.getText().toString();
            }
        }
        return "";
    }

    /**
     * pageHost and context must be set before init, because init inflates the layout with context
     * and loadSettings reads pageHost's config straight away.
     */
    public EmailNotifyPage(MainFragment fragment) {
        super(fragment.getActivity().getApplicationContext());
        this.pageHost = fragment;
        this.context = fragment.getActivity();
        init();
    }

    private void init() {
        initView();
    }

    /**
     * Besides refreshing one table's password masking, this repoints passwordView at that table's
     * password field. So passwordView always refers to the table handled last, and the password
     * dialog and show-password click write to that field. It then redraws all switch icons.
     */
    private void updatePasswordVisibility(View page) {
        this.passwordView = (TextView) page.findViewById(R.id.sp_email_password);
        ImageButton showButton = (ImageButton) page.findViewById(R.id.sp_email_show_pw_button);
        if (this.showPassword) {
            showButton.setImageResource(R.drawable.m_on);
            this.passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showButton.setImageResource(R.drawable.m_off);
            this.passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        updateSwitchStates();
    }

    /**
     * The eight notification switches share this page as listener, and onClick tells them apart by
     * view id. A switch missing from the layout is skipped rather than failing.
     */
    private void bindClickListeners() {
        findViewById(R.id.sp_emailnotify_send_test_mail).setOnClickListener(this);
        findViewById(R.id.sp_emailnotify_send_test_mail).setFocusableInTouchMode(true);
        int[] switchIds = {
            R.id.sp_emailnotify_switch_action_alarm_switch,
            R.id.sp_emailnotify_daily_usage_alarm_switch,
            R.id.sp_emailnotify_weekly_usage_alarm_switch,
            R.id.sp_emailnotify_month_usage_alarm_switch,
            R.id.sp_emailnotify_daily_report_switch,
            R.id.sp_emailnotify_weekly_report_switch,
            R.id.sp_emailnotify_month_report_switch,
            R.id.sp_emailnotify_reconnect_switch
        };
        for (int switchId : switchIds) {
            ImageButton switchView = (ImageButton) findViewById(switchId);
            if (switchView != null) {
                switchView.setOnClickListener(this);
            }
        }
    }

    /**
     * Redraws every switch icon from its field; callers run it after a table refresh so the icons
     * match the loaded or toggled state.
     */
    private void updateSwitchStates() {
        ViewHelper.setPowerButtonImage(this.actionAlarmEnabled, findViewById(R.id.sp_emailnotify_switch_action_alarm_switch));
        ViewHelper.setPowerButtonImage(this.dailyUsageAlarmEnabled, findViewById(R.id.sp_emailnotify_daily_usage_alarm_switch));
        ViewHelper.setPowerButtonImage(this.weeklyUsageAlarmEnabled, findViewById(R.id.sp_emailnotify_weekly_usage_alarm_switch));
        ViewHelper.setPowerButtonImage(this.monthUsageAlarmEnabled, findViewById(R.id.sp_emailnotify_month_usage_alarm_switch));
        ViewHelper.setPowerButtonImage(this.dailyReportEnabled, findViewById(R.id.sp_emailnotify_daily_report_switch));
        ViewHelper.setPowerButtonImage(this.weeklyReportEnabled, findViewById(R.id.sp_emailnotify_weekly_report_switch));
        ViewHelper.setPowerButtonImage(this.monthReportEnabled, findViewById(R.id.sp_emailnotify_month_report_switch));
        ViewHelper.setPowerButtonImage(this.reconnectEnabled, findViewById(R.id.sp_emailnotify_reconnect_switch));
    }

    /**
     * The order of the provider names fixes the index meaning used by getCurrentAddress,
     * saveSettings and the listener below: 0, 1 and 2 are the presets and 3 is manual. This method
     * reads smtpServer, emailAddress and recipient, so loadSettings must have run first.
     */
    private void setupMailProviderSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice);
        String[] providerNames = new String[]{
            this.context.getResources().getString(R.string.mail_vice_gmail),
            this.context.getResources().getString(R.string.setting_camera_email_service_provider_yahoo),
            this.context.getResources().getString(R.string.setting_camera_email_service_provider_hotmail),
            this.context.getResources().getString(R.string.settings_notify_manual)
        };
        StringSpinnerAdapter spinnerAdapter = new StringSpinnerAdapter(providerNames);
        spinner.setAdapter(spinnerAdapter);
        // A preset is chosen only when three things hold: the server matches its host, the address
        // contains its domain string, and the recipient equals the address. For example, server
        // smtp.live.com with a matching hotmail address and the same recipient selects 2, while
        // the same server with a different recipient falls through to manual (3). An empty server
        // selects 0.
        if (this.smtpServer.isEmpty()) {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(0);
        } else if (this.smtpServer.equalsIgnoreCase("smtp.gmail.com")
                && this.emailAddress.contains(this.pageHost.getResources().getString(R.string.gmail_com))
                && this.recipient.equals(this.emailAddress)) {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(0);
        } else if (this.smtpServer.equalsIgnoreCase("smtp.mail.yahoo.com")
                && this.emailAddress.contains(this.pageHost.getResources().getString(R.string.yahoo_com))
                && this.recipient.equals(this.emailAddress)) {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(1);
        } else if (this.smtpServer.equalsIgnoreCase("smtp.live.com")
                && this.emailAddress.contains(this.pageHost.getResources().getString(R.string.hotmail_com))
                && this.recipient.equals(this.emailAddress)) {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(2);
        } else {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(3);
        }
        // The listener is attached after the initial selection has been set.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                View gmailTable = findViewById(R.id.sp_emailnotify_gmail_table);
                View hotmailTable = findViewById(R.id.sp_emailnotify_hotmail_table);
                View yahooTable = findViewById(R.id.sp_emailnotify_yahoo_table);
                View manualTable = findViewById(R.id.sp_emailnotify_user_table);
                // Exactly one table is shown.
                switch (position) {
                    case 0:
                        gmailTable.setVisibility(View.VISIBLE);
                        hotmailTable.setVisibility(View.GONE);
                        yahooTable.setVisibility(View.GONE);
                        manualTable.setVisibility(View.GONE);
                        updatePasswordVisibility(findViewById(R.id.sp_emailnotify_gmail_table));
                        break;
                    case 1:
                        gmailTable.setVisibility(View.GONE);
                        hotmailTable.setVisibility(View.GONE);
                        yahooTable.setVisibility(View.VISIBLE);
                        manualTable.setVisibility(View.GONE);
                        updatePasswordVisibility(findViewById(R.id.sp_emailnotify_yahoo_table));
                        break;
                    case 2:
                        gmailTable.setVisibility(View.GONE);
                        hotmailTable.setVisibility(View.VISIBLE);
                        yahooTable.setVisibility(View.GONE);
                        manualTable.setVisibility(View.GONE);
                        updatePasswordVisibility(findViewById(R.id.sp_emailnotify_hotmail_table));
                        break;
                    default:
                        gmailTable.setVisibility(View.GONE);
                        hotmailTable.setVisibility(View.GONE);
                        yahooTable.setVisibility(View.GONE);
                        manualTable.setVisibility(View.VISIBLE);
                        setupSecurityType();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Refreshes masking on the three preset tables and then the manual one. Because
     * setupSecurityType runs last, passwordView ends up pointing at the manual table's password
     * field. The first preset table is made visible here whatever the spinner holds; the spinner
     * listener switches tables when it fires.
     */
    private void showProviderTable() {
        View gmailTable = findViewById(R.id.sp_emailnotify_gmail_table);
        View hotmailTable = findViewById(R.id.sp_emailnotify_hotmail_table);
        View yahooTable = findViewById(R.id.sp_emailnotify_yahoo_table);
        View manualTable = findViewById(R.id.sp_emailnotify_user_table);
        updatePasswordVisibility(findViewById(R.id.sp_emailnotify_gmail_table));
        updatePasswordVisibility(findViewById(R.id.sp_emailnotify_hotmail_table));
        updatePasswordVisibility(findViewById(R.id.sp_emailnotify_yahoo_table));
        setupSecurityType();
        gmailTable.setVisibility(View.VISIBLE);
        hotmailTable.setVisibility(View.GONE);
        yahooTable.setVisibility(View.GONE);
        manualTable.setVisibility(View.GONE);
    }

    /**
     * Uses userTable and showPasswordButton, which are found in initView, so this method must not
     * run before they are set. It reapplies the manual password masking and the auth icon, then
     * rebuilds the security spinner and selects the loaded securityType.
     */
    private void setupSecurityType() {
        this.passwordView = (TextView) this.userTable.findViewById(R.id.sp_email_password);
        if (this.showUserPassword) {
            this.showPasswordButton.setImageResource(R.drawable.m_on);
            ((TextView) this.userTable.findViewById(R.id.sp_email_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            this.showPasswordButton.setImageResource(R.drawable.m_off);
            ((TextView) this.userTable.findViewById(R.id.sp_email_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        ViewHelper.setPowerButtonImage(this.authenEnabled, authenButton);
        Spinner spinner = (Spinner) findViewById(R.id.ssl_spinner);
        // The position of each option in this list is the value stored as useSsl: 0 none, 1 SSL, 2
        // TLS. The presets in saveSettings write 1 or 2 directly.
        String[] securityOptions = new String[]{
            this.context.getResources().getString(R.string.security_type_none),
            this.context.getResources().getString(R.string.security_type_ssl),
            this.context.getResources().getString(R.string.security_type_tls)
        };
        StringSpinnerAdapter adapter = new StringSpinnerAdapter(securityOptions);
        spinner.setAdapter(adapter);
        spinner.setSelection(this.securityType);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateSwitchStates();
    }

    /**
     * Compares the last test request with the values loaded from the config, not with the current
     * screen. Any one differing field returns true. The stored username and password are
     * encrypted, so they are decrypted before comparing. For example, a test sent with port 465
     * while port 25 was loaded returns true. pendingSettings must already have been set by
     * saveSettings(true).
     */
    private boolean isSettingsChanged() {
        CipherManager.Decryptor cipher = CipherManager.getDecryptor();
        String decryptedAccount = new String(cipher.decrypt(this.pendingSettings.storage.username));
        String decryptedPassword = new String(cipher.decrypt(this.pendingSettings.storage.password));
        return !(this.pendingSettings.storage.server.equals(this.smtpServer)
                && this.pendingSettings.storage.port == this.smtpPort
                && this.pendingSettings.storage.recipient.equals(this.recipient)
                && this.pendingSettings.storage.returnAddress.equals(this.emailAddress)
                && this.pendingSettings.storage.useSsl == this.securityType
                && ViewHelper.isOnValue(this.pendingSettings.storage.auth) == this.authenEnabled
                && decryptedAccount.equals(this.account)
                && decryptedPassword.equals(this.password));
    }

    /**
     * Returns true when the chosen usage alarm may be flipped at once. The limit is read from the
     * shared config, not from dailyPrice and its siblings, so a price entered but not yet saved
     * and applied still reads as zero here. For example, a day limit of 0 opens the dialog and
     * returns false, while 1.5 returns true.
     */
    private boolean checkUsagePrice(int usageType) {
        // Stored before any dialog opens, so the positive-button handler knows which alarm and
        // price to update.
        this.usageType = usageType;
        BigDecimal priceThreshold;
        switch (usageType) {
            case 0:
                priceThreshold = new BigDecimal(this.pageHost.getJobChain().getNotificationConfig().events.dayBudgetUpperLimit);
                break;
            case 1:
                priceThreshold = new BigDecimal(this.pageHost.getJobChain().getNotificationConfig().events.weekBudgetUpperLimit);
                break;
            default:
                priceThreshold = new BigDecimal(this.pageHost.getJobChain().getNotificationConfig().events.monthBudgetUpperLimit);
                break;
        }
        // No budget limit set yet: ask for a price before the alarm can be switched
        if (priceThreshold.compareTo(new BigDecimal(0)) <= 0) {
            // Only 0, 1 and 2 reach here from onClick, so no default dialog is needed. Returning
            // false stops onClick from toggling; the dialog's positive handler does the toggle
            // instead.
            switch (usageType) {
                case 0:
                    DialogFactory.showLayoutDialog(this, R.string.sp_daily_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", this.pageHost.getFragmentManager());
                    break;
                case 1:
                    DialogFactory.showLayoutDialog(this, R.string.sp_week_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", this.pageHost.getFragmentManager());
                    break;
                case 2:
                    DialogFactory.showLayoutDialog(this, R.string.sp_month_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", this.pageHost.getFragmentManager());
                    break;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the master switch to the detail block. For the model string checked below, it also
     * hides the usage-alarm and report rows with their separator lines, matching the reduced
     * settings sent by saveSettings. deviceModel comes from DeviceState.deviceModel in
     * loadSettings.
     */
    private void updateNotifyVisibility() {
        if (this.notifyEnabled) {
            this.notifySwitch.setImageResource(R.drawable.m_on);
            findViewById(R.id.sp_emailnotify_notify_detail).setVisibility(View.VISIBLE);
        } else {
            this.notifySwitch.setImageResource(R.drawable.m_off);
            findViewById(R.id.sp_emailnotify_notify_detail).setVisibility(View.GONE);
        }
        if (this.deviceModel.equalsIgnoreCase("SP-1101W")) {
            findViewById(R.id.sp_emailnotify_daily_usage_alarm_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_weekly_usage_alarm_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_month_usage_alarm_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_daily_report_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_weekly_report_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_month_report_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_day_usage_alarm_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_weekly_usage_alarm_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_month_usage_alarm_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_day_report_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_weekly_report_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_month_report_line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sp_emailnotify_daily_usage_alarm_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_weekly_usage_alarm_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_month_usage_alarm_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_daily_report_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_weekly_report_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_month_report_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_day_usage_alarm_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_weekly_usage_alarm_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_month_usage_alarm_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_day_report_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_weekly_report_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_month_report_line).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes dialog results by tag. The negative button only closes the dialog; the positive
     * button handles the price, password and save-confirmation dialogs.
     */
    @Override
    public void onDialogButtonClick(String tag, Dialog dialog, int which) {
        // -2 is the negative button, -1 the positive one
        switch (which) {
            case -2:
                dialog.cancel();
                break;
            case -1:
                if (tag.equals("priceYesNo")) {
                    // onDialogShow enables the positive button only when Float.parseFloat reads
                    // the text as above zero, so this normally receives a positive number.
                    EditText priceInput = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
                    String priceText = priceInput.getText().toString();
                    BigDecimal price = new BigDecimal(priceText);
                    if (priceText != null) {
                        try {
                            // Stores the entered price and flips the matching alarm, just as
                            // onClick would have done if a limit had already existed.
                            switch (this.usageType) {
                                case 0:
                                    this.dailyPrice = price;
                                    boolean newDailyState = !this.dailyUsageAlarmEnabled;
                                    this.dailyUsageAlarmEnabled = newDailyState;
                                    ViewHelper.setPowerButtonImage(newDailyState, findViewById(R.id.sp_emailnotify_daily_usage_alarm_switch));
                                    break;
                                case 1:
                                    this.weeklyPrice = price;
                                    boolean newWeeklyState = !this.weeklyUsageAlarmEnabled;
                                    this.weeklyUsageAlarmEnabled = newWeeklyState;
                                    ViewHelper.setPowerButtonImage(newWeeklyState, findViewById(R.id.sp_emailnotify_weekly_usage_alarm_switch));
                                    break;
                                case 2:
                                    this.monthPrice = price;
                                    boolean newMonthState = !this.monthUsageAlarmEnabled;
                                    this.monthUsageAlarmEnabled = newMonthState;
                                    ViewHelper.setPowerButtonImage(newMonthState, findViewById(R.id.sp_emailnotify_month_usage_alarm_switch));
                                    break;
                            }
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    dialog.cancel();
                } else if (tag.equals("changePass")) {
                    EditText passwordInput = (EditText) dialog.findViewById(R.id.sp_plug_settings_password);
                    String enteredPassword = passwordInput.getText().toString();
                    if (enteredPassword == null) {
                        View errorView = dialog.findViewById(R.id.sp_own_dialog_input_plug_pw_password_error);
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        if (enteredPassword.length() < 1) {
                            View errorView = dialog.findViewById(R.id.sp_own_dialog_input_plug_pw_password_error);
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Writes into passwordView, the password field most recently chosen by
                        // updatePasswordVisibility or setupSecurityType.
                        this.passwordView.setText(enteredPassword);
                    }
                    dialog.cancel();
                } else if (tag.equals("yesno")) {
                    saveSettings(false);
                    dialog.cancel();
                }
                break;
        }
    }

    @Override
    public void onEditButtonClick() {
    }

    @Override
    public void onLeftButtonClick() {
        // Leaves the page by broadcasting the host's previous-page action; nothing is saved.
        ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    /**
     * First handles the three buttons kept in fields by identity, then handles the rest by view
     * id. A view matched in the identity chain also passes through the id switch, but none of
     * their ids appear there.
     */
    @Override
    public void onClick(View v) {
        if (this.authenButton == v) {
            this.authenEnabled = !this.authenEnabled;
            ViewHelper.setPowerButtonImage(this.authenEnabled, this.authenButton);
        } else if (this.showPasswordButton == v) {
            this.showUserPassword = !this.showUserPassword;
            if (this.showUserPassword) {
                this.showPasswordButton.setImageResource(R.drawable.m_on);
                this.passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                this.showPasswordButton.setImageResource(R.drawable.m_off);
                this.passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else if (this.notifySwitch == v) {
            // Only the detail block is toggled here; the model-specific row hiding from
            // updateNotifyVisibility is left as it was.
            this.notifyEnabled = !this.notifyEnabled;
            if (this.notifyEnabled) {
                this.notifySwitch.setImageResource(R.drawable.m_on);
                findViewById(R.id.sp_emailnotify_notify_detail).setVisibility(View.VISIBLE);
            } else {
                this.notifySwitch.setImageResource(R.drawable.m_off);
                findViewById(R.id.sp_emailnotify_notify_detail).setVisibility(View.GONE);
            }
        }
        switch (v.getId()) {
            // The three usage alarms flip only if checkUsagePrice finds a positive limit;
            // otherwise the price dialog takes over the toggle.
            case R.id.sp_emailnotify_daily_usage_alarm_switch:
                if (checkUsagePrice(0)) {
                    this.dailyUsageAlarmEnabled = !this.dailyUsageAlarmEnabled;
                    ViewHelper.setPowerButtonImage(this.dailyUsageAlarmEnabled, findViewById(R.id.sp_emailnotify_daily_usage_alarm_switch));
                }
                break;
            case R.id.sp_emailnotify_weekly_usage_alarm_switch:
                if (checkUsagePrice(1)) {
                    this.weeklyUsageAlarmEnabled = !this.weeklyUsageAlarmEnabled;
                    ViewHelper.setPowerButtonImage(this.weeklyUsageAlarmEnabled, findViewById(R.id.sp_emailnotify_weekly_usage_alarm_switch));
                }
                break;
            case R.id.sp_emailnotify_month_usage_alarm_switch:
                if (checkUsagePrice(2)) {
                    this.monthUsageAlarmEnabled = !this.monthUsageAlarmEnabled;
                    ViewHelper.setPowerButtonImage(this.monthUsageAlarmEnabled, findViewById(R.id.sp_emailnotify_month_usage_alarm_switch));
                }
                break;
            case R.id.sp_emailnotify_switch_action_alarm_switch:
                this.actionAlarmEnabled = !this.actionAlarmEnabled;
                ViewHelper.setPowerButtonImage(this.actionAlarmEnabled, findViewById(R.id.sp_emailnotify_switch_action_alarm_switch));
                break;
            case R.id.sp_emailnotify_reconnect_switch:
                this.reconnectEnabled = !this.reconnectEnabled;
                ViewHelper.setPowerButtonImage(this.reconnectEnabled, findViewById(R.id.sp_emailnotify_reconnect_switch));
                break;
            case R.id.sp_emailnotify_daily_report_switch:
                this.dailyReportEnabled = !this.dailyReportEnabled;
                ViewHelper.setPowerButtonImage(this.dailyReportEnabled, findViewById(R.id.sp_emailnotify_daily_report_switch));
                break;
            case R.id.sp_emailnotify_weekly_report_switch:
                this.weeklyReportEnabled = !this.weeklyReportEnabled;
                ViewHelper.setPowerButtonImage(this.weeklyReportEnabled, findViewById(R.id.sp_emailnotify_weekly_report_switch));
                break;
            case R.id.sp_emailnotify_month_report_switch:
                this.monthReportEnabled = !this.monthReportEnabled;
                ViewHelper.setPowerButtonImage(this.monthReportEnabled, findViewById(R.id.sp_emailnotify_month_report_switch));
                break;
            // Sends the current table's values as a test request without saving them.
            case R.id.sp_emailnotify_send_test_mail:
                saveSettings(true);
                break;
            // All four tables' password fields share this id and have this page as click listener,
            // so tapping any of them opens the same password dialog.
            case R.id.sp_email_password:
                DialogFactory.showLayoutDialog(this, R.string.m_password, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_pw, "changePass", this.pageHost.getFragmentManager());
                break;
        }
    }

    /**
     * Runs when a dialog built with one of this page's tags is shown, wiring its inner views.
     */
    @Override
    public void onDialogShow(String tag, Dialog dialog) {
        if (tag.equals("priceYesNo")) {
            TextView symbolText = (TextView) dialog.findViewById(R.id.sp_own_dialog_usage_price_unit);
            symbolText.setText(this.pageHost.getResources().getString(R.string.sp_kwh));
            AlertDialog alert = (AlertDialog) dialog;
            // Starts with the positive button disabled, so an empty price cannot be confirmed.
            alert.getButton(-1).setEnabled(false);
            EditText priceField = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
            priceField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String input = s.toString();
                    if (input != null) {
                        try {
                            if (Float.parseFloat(input) > 0) {
                                AlertDialog alert = (AlertDialog) dialog;
                                alert.getButton(-1).setEnabled(true);
                            } else {
                                AlertDialog alert = (AlertDialog) dialog;
                                alert.getButton(-1).setEnabled(false);
                            }
                        } catch (IllegalArgumentException e) {
                            AlertDialog alert = (AlertDialog) dialog;
                            alert.getButton(-1).setEnabled(false);
                        }
                    }
                }
            });
        } else if (tag.equals("changePass")) {
            // The dialog's show-password button uses its own current icon as the state, starting
            // from the masked icon.
            final MyImageButton button = (MyImageButton) dialog.findViewById(R.id.settings_dialog_show_pw_button);
            button.setImageResource(R.drawable.m_off);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled while its icon and the field's masking are swapped,
                    // then enabled again.
                    v.setEnabled(false);
                    if (button.getImageResource() == R.drawable.m_off) {
                        button.setImageResource(R.drawable.m_on);
                        ((EditText) dialog.findViewById(R.id.sp_plug_settings_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        button.setImageResource(R.drawable.m_off);
                        ((EditText) dialog.findViewById(R.id.sp_plug_settings_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    v.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onRightButtonClick() {
        // The title-bar save button stores settings with a set command, never a test.
        saveSettings(false);
    }

    @Override
    public void getData() {
        // Asks the UI controller for fresh mail notification data; refreshView reloads the page
        // from the config.
        this.pageHost.getUiController().requestMailNotifyInfo();
    }

    /**
     * Repeats the initView sequence without inflating: reload fields, reselect the provider,
     * refresh tables, then apply the notify visibility.
     */
    @Override
    public void refreshView() {
        loadSettings();
        setupMailProviderSpinner();
        showProviderTable();
        updateNotifyVisibility();
    }

    /**
     * Depends on pendingSettings from an earlier test. If the tested values differ from the loaded
     * ones, the user is asked whether to save them; otherwise only a success message is shown.
     */
    public void sendTestMail() {
        if (isSettingsChanged()) {
            showTestMailDialog();
        } else {
            DialogFactory.showMessageOnlyDialog(null, R.string.m_setup_success, R.string.ic_str_email_test_rls_0, this.pageHost.getFragmentManager());
        }
    }

    private void showTestMailDialog() {
        // The flag is set before the dialog shows and stays set until setShowSaveMailDialog(false)
        // is called.
        this.saveMailDialogShown = true;
        String message = this.pageHost.getResources().getString(R.string.ic_str_email_test_rls_0)
                + "\n" + this.context.getString(R.string.setting_camera_email_save);
        // The "yesno" tag sends the positive answer to onDialogButtonClick, which saves with
        // saveSettings(false).
        DialogFactory.createBuilder(new Bundle())
                .setTitleRes(R.string.m_setup_success)
                .setMessage(message)
                .setPositiveButtonRes(R.string.m_yes)
                .setNegativeButtonRes(R.string.m_no)
                .show(this, this.pageHost.getFragmentManager(), "yesno");
    }

    /**
     * The order matters. The layout is inflated into this page first. The member views are then
     * looked up before anything uses them. loadSettings runs before the spinner setup so its
     * strings are non-null, and showProviderTable needs userTable and showPasswordButton. The
     * visibility update comes last so it sees the loaded flags.
     */
    public void initView() {
        LayoutInflater.from(this.context).inflate(R.layout.sp_mailnotify_page, this, true);
        this.notifySwitch = (ImageButton) findViewById(R.id.sp_emailnotify_notify_switch);
        this.userTable = findViewById(R.id.sp_emailnotify_user_table);
        this.authenButton = (ImageButton) findViewById(R.id.authen);
        this.showPasswordButton = (ImageButton) this.userTable.findViewById(R.id.sp_email_show_pw_button);
        bindClickListeners();
        loadSettings();
        setupMailProviderSpinner();
        showProviderTable();
        this.notifySwitch.setOnClickListener(this);
        this.userTable.setOnClickListener(this);
        this.authenButton.setOnClickListener(this);
        this.showPasswordButton.setOnClickListener(this);
        updateNotifyVisibility();
    }

    public void loadSettings() {
        // Every value is read fresh from the host's config, so changes the user has not saved are
        // discarded by a refresh.
        this.deviceModel = DeviceState.getInstance().deviceModel;
        this.notifyEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().storage.notifyEnable);
        this.actionAlarmEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().storage.toggleNotifyEnable);
        this.dailyUsageAlarmEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().events.dayBudgetNotify);
        this.weeklyUsageAlarmEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().events.weekBudgetNotify);
        this.monthUsageAlarmEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().events.monthBudgetNotify);
        this.dailyReportEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().storage.dayReportNotifyEnable);
        this.weeklyReportEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().storage.weekReportNotifyEnable);
        this.monthReportEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().storage.monthReportNotifyEnable);
        this.reconnectEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().events.reconnectNotify);
        this.smtpServer = this.pageHost.getJobChain().getNotificationConfig().storage.server;
        if (this.smtpServer == null) {
            this.smtpServer = "";
        }
        // Budget limits come from DeviceState rather than the config that checkUsagePrice reads.
        this.dailyPrice = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().dayBudgetLimit);
        this.weeklyPrice = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().weekBudgetLimit);
        this.monthPrice = ViewHelper.roundToThreeDecimals(DeviceState.getInstance().monthBudgetLimit);
        this.emailAddress = this.pageHost.getJobChain().getNotificationConfig().storage.returnAddress;
        if (this.emailAddress == null) {
            this.emailAddress = "";
        }
        // Account and password are stored encrypted; they are decrypted into plain strings here,
        // and a missing value becomes an empty string.
        CipherManager.Decryptor cipher = CipherManager.getDecryptor();
        String encryptedAccount = this.pageHost.getJobChain().getNotificationConfig().storage.username;
        if (encryptedAccount != null) {
            this.account = new String(cipher.decrypt(encryptedAccount));
        } else {
            this.account = "";
        }
        String encryptedPassword = this.pageHost.getJobChain().getNotificationConfig().storage.password;
        if (encryptedPassword != null) {
            this.password = new String(cipher.decrypt(encryptedPassword));
        } else {
            this.password = "";
        }
        this.recipient = this.pageHost.getJobChain().getNotificationConfig().storage.recipient;
        if (this.recipient == null) {
            this.recipient = "";
        }
        this.smtpPort = this.pageHost.getJobChain().getNotificationConfig().storage.port;
        this.securityType = this.pageHost.getJobChain().getNotificationConfig().storage.useSsl;
        this.authenEnabled = ViewHelper.isOnValue(this.pageHost.getJobChain().getNotificationConfig().storage.auth);
        View gmailTable = findViewById(R.id.sp_emailnotify_gmail_table);
        View hotmailTable = findViewById(R.id.sp_emailnotify_hotmail_table);
        View yahooTable = findViewById(R.id.sp_emailnotify_yahoo_table);
        View manualTable = findViewById(R.id.sp_emailnotify_user_table);
        // All four password fields open the password dialog when clicked, so their text is
        // normally set through that dialog.
        gmailTable.findViewById(R.id.sp_email_password).setOnClickListener(this);
        yahooTable.findViewById(R.id.sp_email_password).setOnClickListener(this);
        hotmailTable.findViewById(R.id.sp_email_password).setOnClickListener(this);
        manualTable.findViewById(R.id.sp_email_password).setOnClickListener(this);
        if (this.emailAddress != null) {
            // An empty address fills no preset table. It only adds a focus listener to the first
            // preset's address field that puts the cursor at the start.
            if (this.emailAddress.isEmpty()) {
                gmailTable.findViewById(R.id.sp_email_addr).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            EditText input = (EditText) v;
                            input.setSelection(0);
                        }
                    }
                });
            } else if (this.emailAddress.contains(this.pageHost.getResources().getString(R.string.gmail_com))) {
                EditText emailInput = (EditText) gmailTable.findViewById(R.id.sp_email_addr);
                emailInput.setText(this.emailAddress);
                if (this.password != null) {
                    TextView passwordInput = (TextView) gmailTable.findViewById(R.id.sp_email_password);
                    passwordInput.setText(this.password);
                }
            } else if (this.emailAddress.contains(this.pageHost.getResources().getString(R.string.hotmail_com))) {
                EditText emailInput = (EditText) hotmailTable.findViewById(R.id.sp_email_addr);
                emailInput.setText(this.emailAddress);
                if (this.password != null) {
                    TextView passwordInput = (TextView) hotmailTable.findViewById(R.id.sp_email_password);
                    passwordInput.setText(this.password);
                }
            } else if (this.emailAddress.contains(this.pageHost.getResources().getString(R.string.yahoo_com))) {
                EditText emailInput = (EditText) yahooTable.findViewById(R.id.sp_email_addr);
                emailInput.setText(this.emailAddress);
                if (this.password != null) {
                    TextView passwordInput = (TextView) yahooTable.findViewById(R.id.sp_email_password);
                    passwordInput.setText(this.password);
                }
            }
        }
        // The manual table is always filled from the loaded values, whatever preset is in use.
        EditText serverInput = (EditText) manualTable.findViewById(R.id.smtp_server);
        serverInput.setText(this.smtpServer);
        // A port of -1 leaves the field as the layout set it; any other value is written as its
        // decimal text.
        if (this.smtpPort != -1) {
            EditText portInput = (EditText) manualTable.findViewById(R.id.smtp_server_port);
            portInput.setText("" + this.smtpPort);
        }
        if (this.recipient != null) {
            EditText recipientInput = (EditText) manualTable.findViewById(R.id.recipient);
            recipientInput.setText(this.recipient);
        }
        if (this.emailAddress != null) {
            EditText emailInput = (EditText) manualTable.findViewById(R.id.sp_email_addr);
            emailInput.setText(this.emailAddress);
        }
        // The auth icon in the manual table is set from authenEnabled here; setupSecurityType sets
        // authenButton's icon as well.
        if (this.authenEnabled) {
            ((ImageButton) manualTable.findViewById(R.id.authen)).setImageResource(R.drawable.m_on);
        } else {
            ((ImageButton) manualTable.findViewById(R.id.authen)).setImageResource(R.drawable.m_off);
        }
        if (this.account != null) {
            TextView accountInput = (TextView) manualTable.findViewById(R.id.account);
            accountInput.setText(this.account);
        }
        if (this.password != null) {
            TextView passwordInput = (TextView) manualTable.findViewById(R.id.sp_email_password);
            passwordInput.setText(this.password);
        }
    }

    @Override
    public void setTitle() {
        // Fades the host's title to the notifications title.
        ViewHelper.fadeOutAndSetResource(this.pageHost.titleText, R.string.sp_title_notifications);
    }

    @Override
    public void setBtnStyle(int s) {
        // Shows the save icon on the right button and hides the edit button while keeping its
        // current image; s is passed on unchanged to both calls.
        ViewHelper.updateButtonState(this.pageHost.rightButton, R.drawable.sp_save, View.VISIBLE, s);
        ViewHelper.updateButtonState(this.pageHost.editButton, this.pageHost.editButton.getImageResource(), View.GONE, s);
    }

    /**
     * The only way to clear the flag set by showTestMailDialog.
     */
    public void setShowSaveMailDialog(boolean show) {
        this.saveMailDialogShown = show;
    }

    public boolean isSaveMailDialogShown() {
        return this.saveMailDialogShown;
    }

    /**
     * Validates the visible table and then sends its values. testMail true builds a test request;
     * false builds a set payload chosen by device model. Any failed check shows a failure dialog
     * and returns before anything is sent.
     */
    public void saveSettings(boolean testMail) {
        Spinner spinner = (Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice);
        if (spinner == null) {
            DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.error, this.pageHost.getFragmentManager());
        } else {
            String emailAddress;
            int providerIndex = spinner.getSelectedItemPosition();
            View gmailTable = findViewById(R.id.sp_emailnotify_gmail_table);
            View hotmailTable = findViewById(R.id.sp_emailnotify_hotmail_table);
            View yahooTable = findViewById(R.id.sp_emailnotify_yahoo_table);
            View manualTable = findViewById(R.id.sp_emailnotify_user_table);
            String password;
            String username;
            String smtpServer = null;
            // These defaults only survive into the payload if a branch leaves them unassigned.
            // Every branch that reaches the send step assigns password and username, so the send
            // code can use them.
            int smtpPort = -1;
            String recipient = null;
            String returnAddress = null;
            int securityType = 0;
            boolean authEnabled = true;
            switch (providerIndex) {
                case 0: {
                    EditText emailInput = (EditText) gmailTable.findViewById(R.id.sp_email_addr);
                    emailAddress = emailInput.getText().toString();
                    if (emailAddress.isEmpty()) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    if (emailAddress.charAt(0) == '@') {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email,
                                this.pageHost.getFragmentManager());
                        return;
                    } else if (emailAddress.split("@").length != 2) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email,
                                this.pageHost.getFragmentManager());
                        return;
                    } else {
                        TextView passwordInput = (TextView) gmailTable.findViewById(R.id.sp_email_password);
                        password = passwordInput.getText().toString();
                        if (password.isEmpty()) {
                            DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.sp_add_plug_no_password,
                                    this.pageHost.getFragmentManager());
                            return;
                        }
                        // The preset fixes everything except the password. Server, port 465 and
                        // SSL (1) are set, and recipient, return address and username are all the
                        // typed address, with auth on.
                        smtpServer = "smtp.gmail.com";
                        smtpPort = 465;
                        recipient = emailAddress;
                        returnAddress = emailAddress;
                        username = emailAddress;
                        authEnabled = true;
                        securityType = 1;
                    }
                    break;
                }
                case 1: {
                    EditText emailInput = (EditText) yahooTable.findViewById(R.id.sp_email_addr);
                    emailAddress = emailInput.getText().toString();
                    if (emailAddress.isEmpty()) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    if (emailAddress.charAt(0) == '@') {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email,
                                this.pageHost.getFragmentManager());
                        return;
                    } else if (emailAddress.split("@").length != 2) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email,
                                this.pageHost.getFragmentManager());
                        return;
                    } else {
                        TextView passwordInput = (TextView) yahooTable.findViewById(R.id.sp_email_password);
                        password = passwordInput.getText().toString();
                        if (password.isEmpty()) {
                            DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.sp_add_plug_no_password,
                                    this.pageHost.getFragmentManager());
                            return;
                        }
                        // Same preset scheme as the first provider: port 465 with SSL (1), the
                        // address used as recipient, return address and username, and auth on.
                        smtpServer = "smtp.mail.yahoo.com";
                        smtpPort = 465;
                        recipient = emailAddress;
                        returnAddress = emailAddress;
                        username = emailAddress;
                        authEnabled = true;
                        securityType = 1;
                    }
                    break;
                }
                case 2: {
                    EditText emailInput = (EditText) hotmailTable.findViewById(R.id.sp_email_addr);
                    emailAddress = emailInput.getText().toString();
                    if (emailAddress.isEmpty()) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    if (emailAddress.charAt(0) == '@') {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email,
                                this.pageHost.getFragmentManager());
                        return;
                    } else if (emailAddress.split("@").length != 2) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email,
                                this.pageHost.getFragmentManager());
                        return;
                    } else {
                        TextView passwordInput = (TextView) hotmailTable.findViewById(R.id.sp_email_password);
                        password = passwordInput.getText().toString();
                        if (password.isEmpty()) {
                            DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.sp_add_plug_no_password,
                                    this.pageHost.getFragmentManager());
                            return;
                        }
                        // This preset differs from the other two: it uses port 25 with TLS (2).
                        // The address is again used as recipient, return address and username.
                        smtpServer = "smtp.live.com";
                        smtpPort = 25;
                        recipient = emailAddress;
                        returnAddress = emailAddress;
                        username = emailAddress;
                        authEnabled = true;
                        securityType = 2;
                    }
                    break;
                }
                default: {
                    // The manual table requires every field. A blank or non-numeric port fails
                    // Integer.parseInt and gets the same fill-all-fields message as an empty
                    // field.
                    EditText serverInput = (EditText) manualTable.findViewById(R.id.smtp_server);
                    smtpServer = serverInput.getText().toString();
                    if (smtpServer.isEmpty()) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    EditText portInput = (EditText) manualTable.findViewById(R.id.smtp_server_port);
                    String portText = portInput.getText().toString();
                    try {
                        smtpPort = Integer.parseInt(portText);
                    } catch (NumberFormatException e) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    if (smtpPort == -1) {
                        smtpPort = -1;
                    }
                    EditText recipientInput = (EditText) manualTable.findViewById(R.id.recipient);
                    recipient = recipientInput.getText().toString();
                    if (recipient.isEmpty()) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    EditText emailInput = (EditText) manualTable.findViewById(R.id.sp_email_addr);
                    emailAddress = emailInput.getText().toString();
                    returnAddress = emailAddress;
                    if (emailAddress.isEmpty()) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    // Security comes from the spinner position, using the option order from
                    // setupSecurityType. Auth comes from the page's toggle rather than being
                    // forced on as the presets do.
                    Spinner securitySpinner = (Spinner) manualTable.findViewById(R.id.ssl_spinner);
                    securityType = securitySpinner.getSelectedItemPosition();
                    authEnabled = this.authenEnabled;
                    EditText accountInput = (EditText) manualTable.findViewById(R.id.account);
                    username = accountInput.getText().toString();
                    if (username.isEmpty()) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    TextView passwordInput = (TextView) manualTable.findViewById(R.id.sp_email_password);
                    password = passwordInput.getText().toString();
                    if (password.isEmpty()) {
                        DialogFactory.showMessageOnlyDialog(null, R.string.dialog_setup_failed_title, R.string.sp_add_plug_no_password,
                                this.pageHost.getFragmentManager());
                        return;
                    }
                    break;
                }
            }
            // A test only sends a do-command request under a different job id from the save path.
            // It does not touch savedSettings or savedPlugSettings, and nothing is stored in the
            // config.
            if (testMail) {
                this.pendingSettings = new SmtpRequest();
                this.pendingSettings.storage.server = smtpServer;
                this.pendingSettings.storage.port = smtpPort;
                this.pendingSettings.storage.recipient = recipient;
                this.pendingSettings.storage.returnAddress = returnAddress;
                this.pendingSettings.storage.useSsl = securityType;
                this.pendingSettings.storage.auth = ViewHelper.booleanToInt(authEnabled);
                CipherManager.Encryptor cipher = CipherManager.getEncryptor();
                this.pendingSettings.storage.username = cipher.encrypt(username.getBytes());
                this.pendingSettings.storage.password = cipher.encrypt(password.getBytes());
                String encodedData = this.pageHost.getUiController().buildDoCommand(this.pendingSettings);
                this.pageHost.getUiController().runJob(101, encodedData, 2);
            } else if (this.deviceModel.equalsIgnoreCase("SP-1101W")) {
                this.savedSettings = new PlugNotifySettings();
                this.savedSettings.smtp.notifyEnable = ViewHelper.booleanToInt(this.notifyEnabled);
                this.savedSettings.smtp.toggleNotifyEnable = ViewHelper.booleanToInt(this.actionAlarmEnabled);
                this.savedSettings.events.reconnectNotify = ViewHelper.booleanToInt(this.reconnectEnabled);
                this.savedSettings.smtp.server = smtpServer;
                this.savedSettings.smtp.port = smtpPort;
                this.savedSettings.smtp.recipient = recipient;
                this.savedSettings.smtp.returnAddress = returnAddress;
                this.savedSettings.smtp.useSsl = securityType;
                this.savedSettings.smtp.auth = ViewHelper.booleanToInt(authEnabled);
                CipherManager.Encryptor cipher = CipherManager.getEncryptor();
                this.savedSettings.smtp.username = cipher.encrypt(username.getBytes());
                this.savedSettings.smtp.password = cipher.encrypt(password.getBytes());
                String encodedData = this.pageHost.getUiController().buildSetCommand(this.savedSettings);
                this.pageHost.getUiController().runJob(8, encodedData, 0);
            } else {
                // Every other model gets the full payload, with all switches plus the budget
                // limits below.
                this.savedPlugSettings = new PowerBudgetSettings();
                this.savedPlugSettings.storage.notifyEnable = ViewHelper.booleanToInt(this.notifyEnabled);
                this.savedPlugSettings.storage.toggleNotifyEnable = ViewHelper.booleanToInt(this.actionAlarmEnabled);
                this.savedPlugSettings.events.dayNotify = ViewHelper.booleanToInt(this.dailyUsageAlarmEnabled);
                this.savedPlugSettings.events.weekNotify = ViewHelper.booleanToInt(this.weeklyUsageAlarmEnabled);
                this.savedPlugSettings.events.monthNotify = ViewHelper.booleanToInt(this.monthUsageAlarmEnabled);
                this.savedPlugSettings.storage.dayReportNotifyEnable = ViewHelper.booleanToInt(this.dailyReportEnabled);
                this.savedPlugSettings.storage.weekReportNotifyEnable = ViewHelper.booleanToInt(this.weeklyReportEnabled);
                this.savedPlugSettings.storage.monthReportNotifyEnable = ViewHelper.booleanToInt(this.monthReportEnabled);
                this.savedPlugSettings.events.reconnectNotify = ViewHelper.booleanToInt(this.reconnectEnabled);
                this.savedPlugSettings.storage.server = smtpServer;
                this.savedPlugSettings.storage.port = smtpPort;
                this.savedPlugSettings.storage.recipient = recipient;
                this.savedPlugSettings.storage.returnAddress = returnAddress;
                this.savedPlugSettings.storage.useSsl = securityType;
                this.savedPlugSettings.storage.auth = ViewHelper.booleanToInt(authEnabled);
                CipherManager.Encryptor cipher = CipherManager.getEncryptor();
                this.savedPlugSettings.storage.username = cipher.encrypt(username.getBytes());
                this.savedPlugSettings.storage.password = cipher.encrypt(password.getBytes());
                // A zero price is not written, so that limit keeps whatever default the new
                // payload object holds. BigDecimal.compareTo ignores scale, so 0.000 counts as
                // zero here, while 1.250 is sent as 1.25.
                BigDecimal zero = new BigDecimal(0);
                if (this.dailyPrice.compareTo(zero) != 0) {
                    this.savedPlugSettings.events.dayUpperLimit = this.dailyPrice.doubleValue();
                }
                if (this.weeklyPrice.compareTo(zero) != 0) {
                    this.savedPlugSettings.events.weekUpperLimit = this.weeklyPrice.doubleValue();
                }
                if (this.monthPrice.compareTo(zero) != 0) {
                    this.savedPlugSettings.events.monthUpperLimit = this.monthPrice.doubleValue();
                }
                String encodedData = this.pageHost.getUiController().buildSetCommand(this.savedPlugSettings);
                this.pageHost.getUiController().runJob(8, encodedData, 0);
            }
        }
    }

    /**
     * Copies the last built set payload into the shared config so the next loadSettings shows it.
     * savedSettings is checked first, so if both payloads have been built during this page's life,
     * the reduced one is the one applied. Username and password are copied still encrypted,
     * matching how the config stores them.
     */
    public void applySavedSettings() {
        if (this.savedSettings != null) {
            NotificationConfig config = this.pageHost.getJobChain().getNotificationConfig();
            // The reduced payload updates only reconnect, SMTP and the two top switches; the
            // budget and report fields in the config are left as they were.
            config.events.reconnectNotify = this.savedSettings.events.reconnectNotify;
            config.storage.server = this.savedSettings.smtp.server;
            config.storage.port = this.savedSettings.smtp.port;
            config.storage.recipient = this.savedSettings.smtp.recipient;
            config.storage.returnAddress = this.savedSettings.smtp.returnAddress;
            config.storage.useSsl = this.savedSettings.smtp.useSsl;
            config.storage.auth = this.savedSettings.smtp.auth;
            config.storage.username = this.savedSettings.smtp.username;
            config.storage.password = this.savedSettings.smtp.password;
            config.storage.notifyEnable = this.savedSettings.smtp.notifyEnable;
            config.storage.toggleNotifyEnable = this.savedSettings.smtp.toggleNotifyEnable;
        } else if (this.savedPlugSettings != null) {
            NotificationConfig config = this.pageHost.getJobChain().getNotificationConfig();
            // The payload names map onto the config names: dayNotify becomes dayBudgetNotify and
            // dayUpperLimit becomes dayBudgetUpperLimit. Because checkUsagePrice reads these
            // limits, a saved positive price lets later alarm toggles skip the price dialog.
            config.events.dayBudgetNotify = this.savedPlugSettings.events.dayNotify;
            config.events.weekBudgetNotify = this.savedPlugSettings.events.weekNotify;
            config.events.monthBudgetNotify = this.savedPlugSettings.events.monthNotify;
            config.events.reconnectNotify = this.savedPlugSettings.events.reconnectNotify;
            config.events.dayBudgetUpperLimit = this.savedPlugSettings.events.dayUpperLimit;
            config.events.weekBudgetUpperLimit = this.savedPlugSettings.events.weekUpperLimit;
            config.events.monthBudgetUpperLimit = this.savedPlugSettings.events.monthUpperLimit;
            config.storage.server = this.savedPlugSettings.storage.server;
            config.storage.port = this.savedPlugSettings.storage.port;
            config.storage.recipient = this.savedPlugSettings.storage.recipient;
            config.storage.returnAddress = this.savedPlugSettings.storage.returnAddress;
            config.storage.useSsl = this.savedPlugSettings.storage.useSsl;
            config.storage.auth = this.savedPlugSettings.storage.auth;
            config.storage.username = this.savedPlugSettings.storage.username;
            config.storage.password = this.savedPlugSettings.storage.password;
            config.storage.notifyEnable = this.savedPlugSettings.storage.notifyEnable;
            config.storage.toggleNotifyEnable = this.savedPlugSettings.storage.toggleNotifyEnable;
            config.storage.dayReportNotifyEnable = this.savedPlugSettings.storage.dayReportNotifyEnable;
            config.storage.weekReportNotifyEnable = this.savedPlugSettings.storage.weekReportNotifyEnable;
            config.storage.monthReportNotifyEnable = this.savedPlugSettings.storage.monthReportNotifyEnable;
        }
    }
}
