/*
 * Edits the camera's SMTP mail-notification settings through four tables: three presets with a
 * fixed host, port and security, and a manual table. setTitle requests the stored settings
 * (message id 22). onDataReceived parses them into AppState.smtpConfig and posts updatePage, which
 * fills the fields in loadConfig and then rewires the tables and the provider spinner.
 * submitMailConfig reads the table picked by that spinner, validates it into mailConfig and sends
 * either a test (id 20) or a save (id 21). A successful test compares mailConfig with
 * AppState.smtpConfig to offer saving, and a save reply copies mailConfig back into
 * AppState.smtpConfig.
 */
package com.garmetra.edilife.ipcam.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.ipcam.widget.WheelPickerDialog;
import com.garmetra.sdk.LifeManager;

import app.ui.adapter.IconSpinnerAdapter;

import app.model.AppState;
import app.model.AppLog;

import app.model2.CmdResponse;
import app.model2.MailSettings;
import app.model2.StorageSettings;

import app.device.model.JsonUtils;

/**
 * The fields hold both the last loaded values and the toggle states that listeners flip.
 * loadConfig must run before the tables and spinner are wired, because the wiring reads
 * securityIndex, notifyOn, authEnabled and the loaded addresses.
 */
public class MailNotification extends MyFrameLayout {

    //*************************************************************
    //*******************  Instance Variables  ********************
    //*************************************************************

    private String tag = "MailNotification";
    /**
     * When true, traces are written with Log.e; the settings response is logged by length only.
     */
    private Boolean debugEnabled = false;
    private MainFrame mainFrame;
    private LifeManager lifeManager;
    /**
     * One visibility flag shared by all three preset password rows; the manual table uses
     * showPasswordDialog instead.
     */
    private boolean showPassword = false;
    private boolean showPasswordDialog = false;
    /**
     * Current state of the notify switch. loadConfig seeds it from notifyEnabled, and every submit
     * copies it into mailConfig.storage.notifyEnable.
     */
    private boolean notifyOn = false;
    private boolean authEnabled = false;
    /**
     * Password field of the preset row most recently passed to setupPasswordRowListeners;
     * togglePasswordVisible acts only on this view.
     */
    private TextView passwordView;
    private int tlsFlag;
    private String recipient;
    private String serverAddr = "";
    private String emailAddr;
    private boolean notifyEnabled;
    private int addrMaxLength;
    private int accountMaxLength;
    private int passwordMaxLength;
    private int smtpServerMaxLength;
    private int recipientMaxLength;
    private int emailMaxLength;
    private int portMaxLength;
    /**
     * Content view of whichever dialog was shown last. showSaveDialog and showPasswordInputDialog
     * both overwrite it, and their listeners read it when they run, so only one of these dialogs
     * should be open at a time.
     */
    private View dialogView;
    /**
     * Cast to Activity in onPasswordFieldClick, so the MainFrame must be built on an Activity
     * context.
     */
    private Context inflateContext;
    /**
     * Position for the security spinner, in the same 0/1/2 order (none, SSL, TLS) that
     * submitMailConfig stores as useSsl; loadConfig sets it from the stored useSsl.
     */
    private int securityIndex;
    private Spinner viceSpinner;
    /**
     * Settings built by submitMailConfig and sent with the test or save command. It is created on
     * the first submit and then overwritten field by field on each later submit.
     */
    private StorageSettings mailConfig;
    /**
     * Host chosen by the last submit, returned by getProvider; the local variable of the same name
     * in submitMailConfig shadows it.
     */
    private String provider = "";
    /**
     * Positions in the provider spinner; they must match the item order built in setupViceSpinner.
     */
    private final int gmailIndex = 0;
    private final int yahooIndex = 1;
    private final int hotmailIndex = 2;
    private final int manualIndex = 3;
    /**
     * Fixed ports sent for each preset; the Outlook preset pairs port 25 with security value 2.
     */
    private final int gmailPort = 465;
    private final int outlookPort = 25;
    private final int yahooPort = 465;
    private final String GMAIL_HOST = "smtp.gmail.com";
    private final String YAHOO_HOST = "smtp.mail.yahoo.com";
    private final String HOTMAIL_HOST = "smtp.live.com";
    private final String OUTLOOK_HOST = "smtp-mail.outlook.com";


    //====================================================================
    //=======================  CONSTRUCTOR  ==============================
    //====================================================================
    public MailNotification(MainFrame mainFrame, LifeManager lifeManager) {
        super(mainFrame.getContext());
        this.mainFrame = mainFrame;
        this.lifeManager = lifeManager;
        inflateContext = mainFrame.getContext();
        // Inflation and wiring run here, before any settings response arrives. The page first
        // shows whatever AppState.smtpConfig holds at construction, or nothing when loadConfig
        // returns early.
        initLayout();

    }

    /**
     * Asks whether to save a configuration that has just passed a test. It uses the yes/no layout,
     * and its buttons are wired only once the dialog is shown.
     */
    private void showSaveDialog() {
        final Dialog dialog;
        dialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.ic_own_dialog_yesno, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(dialogView);
        dialog.setOnShowListener(dialog2 -> setupSaveDialog(dialog2));
        dialog.show();
    }

    /**
     * Resets the preset tables to an empty password and a bare domain suffix, so the user types
     * only the part before '@'. submitMailConfig rejects these untouched values because they start
     * with '@'.
     */
    private void clearTableTexts() {
        View gmailTable = findViewById(R.id.ic_gmail_table);
        View hotmailTable = findViewById(R.id.ic_hotmail_table);
        View yahooTable = findViewById(R.id.ic_yahoo_table);
        EditText gmailView = (EditText) gmailTable.findViewById(R.id.ic_email_addr);
        EditText hotmailView = (EditText) hotmailTable.findViewById(R.id.ic_email_addr);
        EditText yahooView = (EditText) yahooTable.findViewById(R.id.ic_email_addr);
        gmailView.setText("@gmail.com");
        hotmailView.setText("@outlook.com");
        yahooView.setText("@yahoo.com.tw");
        ((TextView) gmailTable.findViewById(R.id.ic_password)).setText("");
        ((TextView) hotmailTable.findViewById(R.id.ic_password)).setText("");
        ((TextView) yahooTable.findViewById(R.id.ic_password)).setText("");
    }


    /**
     * Inflates the page into this view, then loads values before wiring them, because initTables
     * and setupViceSpinner read the fields that loadConfig sets.
     */
    private void initLayout() {
        LayoutInflater.from(inflateContext).inflate(R.layout.ic_mail_page, this, true);
        loadConfig();
        initTables();
        setupViceSpinner();
    }

    /**
     * Wires one preset table: it applies the shared showPassword flag to the row's password field
     * and points passwordView at it, so the last call decides which field the eye button toggles.
     * The notify and test-mail buttons are found on the whole page, not inside passwordRow, so
     * each setup call replaces their click listeners.
     */
    private void setupPasswordRowListeners(View passwordRow) {
        passwordView = (TextView) passwordRow.findViewById(R.id.ic_password);
        ImageButton showPwBtn = (ImageButton) passwordRow.findViewById(R.id.ic_show_pw_button);
        setSwitchState(showPassword, showPwBtn);
        if (showPassword) {
            passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
        showPwBtn.setOnClickListener(view -> togglePasswordVisible(showPwBtn, view));
        final ImageButton notifyBtn = (ImageButton) findViewById(R.id.ic_notify);
        setSwitchState(notifyOn, notifyBtn);
        notifyBtn.setOnClickListener(view -> toggleNotifyButton(notifyBtn, view));
        findViewById(R.id.ic_send_test_mail).setOnClickListener(view -> onSendTestMailClick(view));
        // This replaces the click listener that loadConfig sets on the same field. Both listeners
        // open the password dialog, but this one does so only when the Activity is not finishing.
        passwordRow.findViewById(R.id.ic_password).setOnClickListener(view -> onPasswordFieldClick(view));
    }

    /**
     * Wires the manual table from the current field values: the auth switch, the security spinner,
     * the notify switch, its own password visibility and the test-mail button.
     */
    private void setupUserTableListeners() {
        View userTable = findViewById(R.id.ic_user_table);
        final ImageButton authBtn = (ImageButton) findViewById(R.id.ic_authen);
        setSwitchState(authEnabled, authBtn);
        authBtn.setOnClickListener(view -> toggleAuth(authBtn, view));
        final Spinner securitySp = (Spinner) findViewById(R.id.ic_ssl_spinner);
        String[] spinner_items = {
                getContext().getResources().getString(R.string.security_type_none),
                getContext().getResources().getString(R.string.security_type_ssl),
                getContext().getResources().getString(R.string.security_type_tls)
        };
        IconSpinnerAdapter adapter = new IconSpinnerAdapter(getContext(), spinner_items);
        securitySp.setAdapter(adapter);
        // securityIndex must already hold the loaded useSsl value, which is why loadConfig runs
        // first.
        securitySp.setSelection(securityIndex);
        // This keeps the position in securityIndex only, not in AppState or mailConfig.
        // submitMailConfig reads the spinner position as useSsl.
        securitySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                securityIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The same page-wide notify button as in setupPasswordRowListeners. Whichever setup ran
        // last owns its listener, and both handlers flip notifyOn.
        final ImageButton notifyBtn = (ImageButton) findViewById(R.id.ic_notify);
        setSwitchState(notifyOn, notifyBtn);
        notifyBtn.setOnClickListener(view -> toggleNotifyCheck(notifyBtn, view));
        ImageButton showPwBtn = (ImageButton) userTable.findViewById(R.id.ic_show_pw_button);
        setSwitchState(showPasswordDialog, showPwBtn);
        if (showPasswordDialog) {
            ((TextView) userTable.findViewById(R.id.ic_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            ((TextView) userTable.findViewById(R.id.ic_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        showPwBtn.setOnClickListener(view2 -> togglePasswordDialogVisible(userTable, showPwBtn, view2));
        // The same page-wide test button; this handler behaves like onSendTestMailClick.
        findViewById(R.id.ic_send_test_mail).setOnClickListener(views -> onSendTestMailButtonClick(views));
        userTable.findViewById(R.id.ic_password).setOnClickListener(v -> onUserPasswordClick(v));
    }

    /**
     * Builds the provider spinner and picks the starting table from the loaded serverAddr,
     * emailAddr and recipient. Selecting an item later shows that item's table and rewires it.
     */
    private void setupViceSpinner() {
        viceSpinner = (Spinner) findViewById(R.id.ic_setting_notify_mail_vice);
        String spinner_items[] = new String[]{
                getContext().getResources().getString(R.string.mail_vice_gmail),
                getContext().getResources().getString(R.string.setting_camera_email_service_provider_yahoo),
                getContext().getResources().getString(R.string.setting_camera_email_service_provider_hotmail),
                getContext().getResources().getString(R.string.settings_notify_manual)};

        final IconSpinnerAdapter adapter = new IconSpinnerAdapter(getContext(), spinner_items);

        viceSpinner.setAdapter(adapter);

        if (debugEnabled) {
            Log.e(tag, "initSpinner,mServerAddr=" + serverAddr);
        }

        if (serverAddr.length() < 1) {
            ((Spinner) findViewById(R.id.ic_setting_notify_mail_vice)).setSelection(0);//set gmail default
        } else if (serverAddr.equalsIgnoreCase(GMAIL_HOST) && emailAddr.indexOf("@gmail") >= 0 && recipient.equals(emailAddr)) {
            ((Spinner) findViewById(R.id.ic_setting_notify_mail_vice)).setSelection(gmailIndex);//set gmail
        } else if (serverAddr.equalsIgnoreCase(YAHOO_HOST) && emailAddr.indexOf("@yahoo") >= 0 && recipient.equals(emailAddr)) {
            ((Spinner) findViewById(R.id.ic_setting_notify_mail_vice)).setSelection(yahooIndex);//set yahoo
        } else if (serverAddr.equalsIgnoreCase(OUTLOOK_HOST) && recipient.equals(emailAddr)) {
            ((Spinner) findViewById(R.id.ic_setting_notify_mail_vice)).setSelection(hotmailIndex);//set hotmail
        } else {
            if (debugEnabled) {
                Log.e(tag, "manual setting");
            }
            ((Spinner) findViewById(R.id.ic_setting_notify_mail_vice)).setSelection(manualIndex);//set manual
        }
        // Attached after the initial selection. This listener is what shows the table for the
        // chosen position and reruns that table's setup, so visibility follows the spinner rather
        // than initTables.
        viceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent_, View view_, int pos_, long id_) {
                if (debugEnabled) {
                    Log.e(tag, "position=" + pos_);
                }

                View gmailTable = findViewById(R.id.ic_gmail_table);
                View hotmailTable = findViewById(R.id.ic_hotmail_table);
                View yahooTable = findViewById(R.id.ic_yahoo_table);
                View userTable = findViewById(R.id.ic_user_table);

                // Unknown positions fall through to the manual table, matching the default branch
                // in submitMailConfig.
                switch (pos_) {
                    case 0: //gmail
                        gmailTable.setVisibility(View.VISIBLE);
                        hotmailTable.setVisibility(View.GONE);
                        yahooTable.setVisibility(View.GONE);
                        userTable.setVisibility(View.GONE);
                        setupPasswordRowListeners(findViewById(R.id.ic_gmail_table));
                        break;
                    case 1:
                        gmailTable.setVisibility(View.GONE);
                        hotmailTable.setVisibility(View.GONE);
                        yahooTable.setVisibility(View.VISIBLE);
                        userTable.setVisibility(View.GONE);
                        setupPasswordRowListeners(findViewById(R.id.ic_yahoo_table));
                        break;
                    case 2:
                        gmailTable.setVisibility(View.GONE);
                        hotmailTable.setVisibility(View.VISIBLE);
                        yahooTable.setVisibility(View.GONE);
                        userTable.setVisibility(View.GONE);
                        setupPasswordRowListeners(findViewById(R.id.ic_hotmail_table));
                        break;

                    case 3:
                    default:
                        gmailTable.setVisibility(View.GONE);
                        hotmailTable.setVisibility(View.GONE);
                        yahooTable.setVisibility(View.GONE);
                        userTable.setVisibility(View.VISIBLE);
                        // Rewires the manual table from the current fields, which re-applies
                        // securityIndex to its spinner.
                        setupUserTableListeners();

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent_) {

            }
        });

    }


    //====================================================================
    //=======================  Listeners Methods  ==============================
    //====================================================================


    private void onSettingsSaved() {
        // Runs after the device confirms a save: copies the submitted values into AppState and
        // reloads the fields.
        applyConfigToSettings();
    }

    private void onSettingsLoaded() {
        // Runs after fresh settings arrive and rebuilds the whole page from them.
        updatePage();
    }

    private static void moveCursorToStart(View v, boolean hasFocus) {
        if (hasFocus) {
            ((EditText) v).setSelection(0);

        }

    }

    /**
     * The three preset handlers are identical: the clicked view is the password TextView that
     * receives the dialog's result.
     */
    private void onGmailPasswordClick(View v) {
        showPasswordInputDialog(v, (TextView) v);
    }

    private void onYahooPasswordClick(View v) {
        showPasswordInputDialog(v, (TextView) v);
    }

    private void onHotmailPasswordClick(View v) {
        showPasswordInputDialog(v, (TextView) v);
    }

    /**
     * Flips the flag shared by the preset rows, but applies it only to passwordView, the row that
     * was set up last.
     */
    private void togglePasswordVisible(final ImageButton showPwBtn, View v) {
        showPassword = !showPassword;
        setSwitchState(showPassword, showPwBtn);
        if (showPassword) {
            passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void toggleNotifyButton(ImageButton notifyBtn, View view) {
        notifyOn = !notifyOn;
        setSwitchState(notifyOn, notifyBtn);
    }

    /**
     * The button is disabled only while submitMailConfig runs and is re-enabled as soon as it
     * returns, not when the device answers. A false result, from any failed check or a null
     * lifeManager, shows the same text used for a send failure (-4).
     */
    private void onSendTestMailClick(View v) {
        v.setEnabled(false);
        if (!submitMailConfig(true)) {
            showError(getResources().getString(R.string.ic_str_email_test_rls_4));
        }
        v.setEnabled(true);
    }

    /**
     * Skips the dialog when the hosting Activity is finishing. show does not block, so the field
     * is re-enabled straight away and the dialog's cancel hook re-enables it again.
     */
    private void onPasswordFieldClick(final View view) {
        view.setEnabled(false);
        if (!((Activity) inflateContext).isFinishing()) {
            showPasswordInputDialog(view, (TextView) view);

        }
        view.setEnabled(true);
    }

    /**
     * Only the local flag changes here. It reaches mailConfig.storage.auth on the next submit from
     * the manual table, because the presets always send auth on.
     */
    private void toggleAuth(final ImageButton authBtn, View v) {
        authEnabled = !authEnabled;
        setSwitchState(authEnabled, authBtn);
    }

    private void toggleNotifyCheck(ImageButton notifyBtn, View view) {
        notifyOn = !notifyOn;
        setSwitchState(notifyOn, notifyBtn);
    }

    /**
     * Looks up the password field inside the given table, unlike togglePasswordVisible, which uses
     * the shared passwordView field.
     */
    private void togglePasswordDialogVisible(View view, ImageButton showPasswordBtn, View v2) {
        showPasswordDialog = !showPasswordDialog;
        TextView passwordView = (TextView) view.findViewById(R.id.ic_password);
        setSwitchState(showPasswordDialog, showPasswordBtn);
        if (showPasswordDialog) {
            passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        String tempStr = passwordView.getText().toString();
    }

    private void onSendTestMailButtonClick(View views) {
        views.setEnabled(false);
        if (!submitMailConfig(true)) {
            showError(getResources().getString(R.string.ic_str_email_test_rls_4));
        }
        views.setEnabled(true);
    }

    /**
     * Opens the password dialog without the isFinishing check used for the preset fields.
     */
    private void onUserPasswordClick(View v) {
        v.setEnabled(false);
        showPasswordInputDialog(v, (TextView) v);
        v.setEnabled(true);
    }

    /**
     * Cancel hook of the password dialog. It re-enables the field that opened the dialog however
     * the dialog closes: by OK, by Cancel, by back or by an outside touch.
     */
    private static void enableViewOnCancel(final View v, DialogInterface dialogInterface) {
        v.setEnabled(true);
    }

    /**
     * Sends the mailConfig already built for the test without rereading the fields. It does not
     * set AppLog.backAfterSave, so the page stays open after the save reply.
     */
    private void onSaveYesClick(DialogInterface dialog, View view) {
        if (debugEnabled) {
            Log.e(tag, "SET_MAIL_NOTIFY_DATA");
        }

        showWaitingByType(1);
        sendCustomCommand("set", mailConfig, 21);
        dialog.cancel();
    }

    private static void dismissDialog(DialogInterface dialog, View view) {
        dialog.cancel();
    }

    /**
     * Runs on show, when dialogView already holds the yes/no layout; the message pairs the
     * test-success text with the save question.
     */
    private void setupSaveDialog(DialogInterface dialogInterface) {
        String msg = getContext().getString(R.string.ic_str_email_test_rls_0) + "\n" + getContext().getString(R.string.setting_camera_email_save);
        ((TextView) dialogView.findViewById(R.id.ic_yesno_msg)).setText(msg);
        dialogView.findViewById(R.id.ic_yes).setOnClickListener(view -> onSaveYesClick(dialogInterface, view));
        dialogView.findViewById(R.id.ic_no).setOnClickListener(v -> dismissDialog(dialogInterface, v));
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    public boolean submitMailConfig(boolean test) {

        // Builds mailConfig from the table matching the provider spinner and sends it. test true
        // sends a "do" command (id 20); false sends a "set" (id 21) and also arms a return to the
        // previous page. Returns false without sending when the spinner is missing, any field
        // check fails or lifeManager is null. True only means the command was issued; the outcome
        // comes back through onDataReceived.
        if (debugEnabled) {
            Log.e(tag, "sendMailConfig");
        }
        int spinnerSelection;
        Spinner mailSpinner = (Spinner) findViewById(R.id.ic_setting_notify_mail_vice);

        // check if is null
        if (mailSpinner == null) {
            return false;
        }
        spinnerSelection = mailSpinner.getSelectedItemPosition();
        String recipientStr;
        String passwordStr = "";
        String addressStr;
        int portStr;
        int ssl;
        boolean auth;
        String accountStr;
        String provider;
        boolean notify;
        View gmailTable = findViewById(R.id.ic_gmail_table);
        View hotmailTable = findViewById(R.id.ic_hotmail_table);
        View yahooTable = findViewById(R.id.ic_yahoo_table);
        View userTable = findViewById(R.id.ic_user_table);
        TextView pwField;


        // manage the different cases
        switch (spinnerSelection) {
            // Preset branches take the host, port and security from constants and force auth on;
            // the sender address doubles as the recipient and the login account.
            case 0: //gmail

                final EditText emailField = (EditText) gmailTable.findViewById(R.id.ic_email_addr);
                addressStr = emailField.getText().toString();

                //check if it's valid
                if (addressStr == null) {
                    return false;
                } else if (addressStr.length() < 1) {
                    return false;
                } else if (addressStr.charAt(0) == '@') {
                    return false;
                } else if (addressStr.split("@").length != 2) {
                    return false;
                }

                recipientStr = addressStr;
                pwField = (TextView) gmailTable.findViewById(R.id.ic_password);
                // An empty password rejects the preset; there is no auth-off fallback here.
                passwordStr = pwField.getText().toString();

                if (passwordStr == null) {
                    return false;
                } else if (passwordStr.length() < 1) {
                    return false;
                }

                provider = GMAIL_HOST;
                accountStr = addressStr;
                portStr = gmailPort;
                // 1 is the SSL position of the security spinner, so the stored value lines up with
                // the manual table's encoding.
                ssl = 1;
                auth = true;
                notify = notifyOn;
                break;
            case 1: //yahoo

                int emailAddrField_id = R.id.ic_email_addr;
                EditText emailField2 = yahooTable.findViewById(emailAddrField_id);
                addressStr = emailField2.getText().toString();
                //check if it's valid
                if (addressStr == null) {
                    return false;
                } else if (addressStr.length() < 1) {
                    return false;
                } else if (addressStr.charAt(0) == '@') {
                    return false;
                } else if (addressStr.split("@").length != 2) {
                    return false;
                }

                recipientStr = addressStr;

                int passwordField_id = R.id.ic_password;
                pwField = yahooTable.findViewById(passwordField_id);
                passwordStr = pwField.getText().toString();

                if (passwordStr == null) {
                    return false;
                } else if (passwordStr.length() < 1) {
                    return false;
                }
                provider = YAHOO_HOST;
                if (debugEnabled) {
                    Log.e(tag, "yahoo check ok");
                }

                accountStr = addressStr;
                portStr = yahooPort;
                ssl = 1;
                auth = true;
                notify = notifyOn;
                break;
            case 2: //hotmail
                int emailField_id = R.id.ic_email_addr;
                EditText emailField3 = hotmailTable.findViewById(emailField_id);
                String outlookAddr = emailField3.getText().toString();
                //check if it's valid
                if (outlookAddr == null) {
                    return false;
                } else if (outlookAddr.length() < 1) {
                    return false;
                } else if (outlookAddr.charAt(0) == '@') {
                    return false;
                } else if (outlookAddr.split("@").length != 2) {
                    return false;
                }
                recipientStr = outlookAddr;

                int pwField_id = R.id.ic_password;
                pwField = hotmailTable.findViewById(pwField_id);
                passwordStr = pwField.getText().toString();

                if (passwordStr == null) {
                    return false;
                } else if (passwordStr.length() < 1) {
                    return false;
                }

                addressStr = outlookAddr;
                provider = OUTLOOK_HOST;
                accountStr = outlookAddr;
                portStr = outlookPort;
                ssl = 2;//2代表tls
                auth = true;
                notify = notifyOn;
                break;
            // Manual branch: the server and recipient must not be empty, and the port must parse
            // as an int, so an empty port field fails here.
            case 3://manual setting//or anything others
            default://manual

                int smtpSever_id = R.id.ic_smtp_server;
                EditText serve_ET = userTable.findViewById(smtpSever_id);
                String serverStr;  // smtp server
                serverStr = serve_ET.getText().toString();

                if (serverStr == null) {
                    return false;
                } else if (serverStr.length() < 1) {
                    return false;
                }
                int serverPort_id = R.id.ic_smtp_server_port;
                EditText portET = userTable.findViewById(serverPort_id);
                String portStr_ = portET.getText().toString();//smtp server port
                try {
                    // Only parseability is checked; a port such as 0 or 70000 is accepted as
                    // typed.
                    portStr = Integer.parseInt(portStr_);
                } catch (NumberFormatException e) {
                    return false;
                }
                int recipient_id = R.id.ic_recipient;
                EditText reci = userTable.findViewById(recipient_id);
                recipientStr = reci.getText().toString();//send notify to

                if (recipientStr == null) {
                    return false;
                } else if (recipientStr.length() < 1) {
                    return false;
                }
                int emailAddr_id = R.id.ic_email_addr;
                EditText emailAddr_ET = userTable.findViewById(emailAddr_id);
                addressStr = emailAddr_ET.getText().toString();//send mail from

                if (addressStr == null) {
                    return false;
                } else if (addressStr.length() < 1) {
                    return false;
                }
                int ssl_id = R.id.ic_ssl_spinner;
                Spinner ssl_spink = userTable.findViewById(ssl_id);
                // Position 0, 1 or 2 becomes useSsl directly, in the none, SSL, TLS order built in
                // setupUserTableListeners.
                ssl = ssl_spink.getSelectedItemPosition();
                auth = authEnabled;
                int account_id = R.id.ic_account;
                EditText account_ET = userTable.findViewById(account_id);
                // The account and password are required only while authEnabled; with auth off,
                // empty values are sent as empty strings.
                accountStr = account_ET.getText().toString();

                if (accountStr == null || accountStr.length() < 1) {
                    if (authEnabled) {
                        if (debugEnabled) {
                            Log.e(tag, "account null");
                        }
                        return false;
                    } else {
                        accountStr = "";
                    }
                } else if (debugEnabled) {
                    Log.e(tag, "account length=" + accountStr.length());
                }
                if (debugEnabled) {
                    Log.e("", "pass");
                }
                int passwordField_id2 = R.id.ic_password;
                TextView pwField2 = userTable.findViewById(passwordField_id2);
                passwordStr = pwField2.getText().toString();

                if (passwordStr == null) {
                    if (authEnabled) {
                        return false;
                    } else {
                        passwordStr = "";
                    }
                } else if (passwordStr.length() < 1) {
                    if (authEnabled) {
                        return false;
                    } else {
                        passwordStr = "";
                    }
                }
                // In manual mode, the provider reported by getProvider is the typed server name.
                provider = serverStr;
                notify = notifyOn;
                break;
        }

        if (mailConfig == null) {
            mailConfig = new StorageSettings();
        }
        // Booleans go out through boolToInt here and come back through isValueOne in loadConfig.
        int mailEnabled = boolToInt(notify);
        mailConfig.storage.notifyEnable = mailEnabled;
        mailConfig.storage.server = provider;
        mailConfig.storage.port = portStr;
        mailConfig.storage.recipient = recipientStr;
        mailConfig.storage.returnAddress = addressStr;
        mailConfig.storage.useSsl = ssl;
        int auth__ = boolToInt(auth);
        mailConfig.storage.auth = auth__;
        // Username and password go through setters rather than direct field writes. loadConfig
        // Base64-decodes the stored values, and isConfigChanged compares the stored fields as
        // strings.
        mailConfig.setUsername(accountStr);
        mailConfig.setPassword(passwordStr);

        // Recorded before the lifeManager check, so getProvider and mailConfig reflect this submit
        // even when nothing is sent.
        this.provider = provider;


        // send via network
        if (lifeManager == null) {
            return false;
        }
        if (test) {
            if (debugEnabled) {
                Log.e(tag, "DO_TEST_MAIL");
            }
            showWaitingByType(1);
            sendCustomCommand("do", mailConfig, 20);
        } else {
            // Consumed by the id 21 branch of onDataReceived, which clears it and navigates back.
            AppLog.backAfterSave = true;
            if (debugEnabled) {
                Log.e(tag, "SET_MAIL_NOTIFY_DATA");
            }
            showWaitingByType(1);
            sendCustomCommand("set", mailConfig, 21);
        }


        return true;
    }

    /**
     * Opens a password entry dialog whose OK button copies a non-empty entry into pw; v is the
     * view to re-enable when the dialog closes. The buttons are wired in onShow, after
     * setContentView has put the fresh layout into dialogView.
     */
    protected void showPasswordInputDialog(final View v, final TextView pw) {
        final Dialog dialog;
        dialog = new WheelPickerDialog(getContext(), R.style.ic_MyDialog, WheelPickerDialog.PickerMode.password_input);
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.ic_own_dialog_input_pw_page, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(dialogView);
        dialog.setOnCancelListener(dialogInterface -> enableViewOnCancel(v, dialogInterface));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            // Disables the Cancel button before closing; the cancel hook re-enables v, the field,
            // not this button.
            private void cancelDialog(DialogInterface dialog, View view) {
                view.setEnabled(false);
                dialog.cancel();
            }

            // Runs each time the dialog appears and limits the entry to passwordMaxLength - 1
            // characters, so a loaded limit of 64 allows 63.
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                //limite input length
                setMaxLenth((EditText) dialogView.findViewById(R.id.ic_settings_password), passwordMaxLength - 1);

                Button btnOK = dialogView.findViewById(R.id.ic_done);
                ((TextView) dialogView.findViewById(R.id.ic_title)).setText(getResources().getString(R.string.m_password));
                btnOK.setOnClickListener(new View.OnClickListener() {
                    // An empty entry shows the no-password message inside the dialog and
                    // re-enables OK, leaving the dialog open. Otherwise pw takes the text, and
                    // cancel fires the re-enable hook.
                    private void confirmPassword(TextView pw, DialogInterface dialog, View v) {
                        v.setEnabled(false);
                        String passwordStr = ((EditText) dialogView.findViewById(R.id.ic_settings_password)).getText().toString();

                        if (passwordStr == null) {
                            dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(VISIBLE);
                            ((TextView) dialogView.findViewById(R.id.ic_settings_password_error)).setText(getResources().getString(R.string.sp_add_plug_no_password));
                            v.setEnabled(true);
                            return;
                        } else if (passwordStr.length() < 1) {
                            dialogView.findViewById(R.id.ic_settings_password_error).setVisibility(VISIBLE);
                            ((TextView) dialogView.findViewById(R.id.ic_settings_password_error)).setText(getResources().getString(R.string.sp_add_plug_no_password));
                            v.setEnabled(true);
                            return;
                        }

                        pw.setText(passwordStr);
                        dialog.cancel();
                    }

                    @Override
                    public void onClick(View v) {
                        confirmPassword(pw, dialogInterface, v);
                    }
                });

                Button btnCanel = (Button) dialogView.findViewById(R.id.ic_cancel);
                btnCanel.setOnClickListener(cancelBtn -> cancelDialog(dialogInterface, cancelBtn));

                final ImageButton pwBtn = (ImageButton) dialogView.findViewById(R.id.ic_settings_dialog_show_pw_button);
                pwBtn.setOnClickListener(new View.OnClickListener() {
                    // Per-dialog visibility state that starts hidden and is independent of
                    // showPassword and showPasswordDialog.
                    private boolean passwordVisible = false;

                    // Swaps the icon and the transformation, then moves the cursor to the end of
                    // the entry.
                    private void togglePasswordVisibility(ImageButton btn, View v) {
                        v.setEnabled(false);
                        passwordVisible = !passwordVisible;

                        if (passwordVisible) {
                            btn.setImageResource(R.drawable.m_on);
                            ((EditText) dialogView.findViewById(R.id.ic_settings_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            EditText editText = (EditText) dialogView.findViewById(R.id.ic_settings_password);
                            editText.setSelection(editText.getText().length());
                        } else {
                            btn.setImageResource(R.drawable.m_off);
                            ((EditText) dialogView.findViewById(R.id.ic_settings_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                            EditText editText = ((EditText) dialogView.findViewById(R.id.ic_settings_password));
                            editText.setSelection(editText.getText().length());

                        }

                        v.setEnabled(true);
                    }

                    @Override
                    public void onClick(View v) {
                        togglePasswordVisibility(pwBtn, v);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Posts the dialog so it is built from this view's message queue rather than inside the
     * response handler that calls this.
     */
    public void scheduleSaveDialog() {
        post(() -> showSaveDialog());
    }

    /**
     * Copies every mailConfig field into AppState.smtpConfig and then reloads the fields; both
     * objects must be non-null.
     */
    public void applyConfigToSettings() {
        AppState.smtpConfig.storage.notifyEnable = mailConfig.storage.notifyEnable;
        AppState.smtpConfig.storage.server = mailConfig.storage.server;
        AppState.smtpConfig.storage.port = mailConfig.storage.port;
        AppState.smtpConfig.storage.recipient = mailConfig.storage.recipient;
        AppState.smtpConfig.storage.returnAddress = mailConfig.storage.returnAddress;
        AppState.smtpConfig.storage.useSsl = mailConfig.storage.useSsl;
        AppState.smtpConfig.storage.auth = mailConfig.storage.auth;
        AppState.smtpConfig.storage.username = mailConfig.storage.username;
        AppState.smtpConfig.storage.password = mailConfig.storage.password;

        // Reloads so the fields and length limits follow the values just saved.
        loadConfig();
    }

    /**
     * Compares the tested settings field by field with the last loaded ones, and any difference
     * triggers the save prompt. equals is called on the AppState side, so those string fields must
     * be non-null there.
     */
    public boolean isConfigChanged() {
        if (AppState.smtpConfig.storage.notifyEnable != mailConfig.storage.notifyEnable)
            return true;
        if (!AppState.smtpConfig.storage.server.equals(mailConfig.storage.server)) return true;
        if (AppState.smtpConfig.storage.port != mailConfig.storage.port) return true;
        if (!AppState.smtpConfig.storage.recipient.equals(mailConfig.storage.recipient))
            return true;
        if (!AppState.smtpConfig.storage.returnAddress.equals(mailConfig.storage.returnAddress))
            return true;
        if (AppState.smtpConfig.storage.useSsl != mailConfig.storage.useSsl) return true;
        if (AppState.smtpConfig.storage.auth != mailConfig.storage.auth) return true;
        if (!AppState.smtpConfig.storage.username.equals(mailConfig.storage.username)) return true;
        if (!AppState.smtpConfig.storage.password.equals(mailConfig.storage.password)) return true;

        return false;
    }

    /**
     * Wires all four tables and shows the first preset; the provider spinner's selection later
     * replaces this visibility. setupUserTableListeners runs last, so its notify and test-mail
     * handlers are the active ones.
     */
    public void initTables() {
        View gmailTable = findViewById(R.id.ic_gmail_table);
        View hotmailTable = findViewById(R.id.ic_hotmail_table);
        View yahooTable = findViewById(R.id.ic_yahoo_table);
        View userTable = findViewById(R.id.ic_user_table);

        setupPasswordRowListeners(findViewById(R.id.ic_gmail_table));
        setupPasswordRowListeners(findViewById(R.id.ic_hotmail_table));
        setupPasswordRowListeners(findViewById(R.id.ic_yahoo_table));
        setupUserTableListeners();

        // Now display the first table
        gmailTable.setVisibility(VISIBLE);
        hotmailTable.setVisibility(GONE);
        yahooTable.setVisibility(GONE);
        userTable.setVisibility(GONE);
    }

    /**
     * Fills all tables from AppState.smtpConfig and copies its limits and flags into fields. The
     * stored address decides which preset, or the manual table, receives it along with the decoded
     * password. Returns early, leaving every field untouched, when either state object is null.
     */
    public void loadConfig() {
        if (appState == null) return;
        if (AppState.smtpConfig == null) return;
        // Clears first, so any preset table that does not match the stored address shows only its
        // domain suffix.
        clearTableTexts();
        emailMaxLength = smtpServerMaxLength = AppState.smtpConfig.storage.portMax;
        recipientMaxLength = AppState.smtpConfig.storage.recipientMaxLen;
        addrMaxLength = AppState.smtpConfig.storage.returnAddressMaxLen;
        accountMaxLength = AppState.smtpConfig.storage.usernameMaxLen;
        portMaxLength = AppState.smtpConfig.storage.usernameMinLen;
        passwordMaxLength = AppState.smtpConfig.storage.passwordMaxLen;
        tlsFlag = AppState.smtpConfig.storage.passwordMinLen;
        int enaled = AppState.smtpConfig.storage.notifyEnable;
        notifyEnabled = isValueOne(enaled);
        serverAddr = AppState.smtpConfig.storage.server;

        // Normalized so that setupViceSpinner can call length on it.
        if (serverAddr == null) serverAddr = "";
        emailAddr = AppState.smtpConfig.storage.returnAddress;
        recipient = AppState.smtpConfig.storage.recipient;
        View gmailTable = findViewById(R.id.ic_gmail_table);
        View hotmailTable = findViewById(R.id.ic_hotmail_table);
        View yahooTable = findViewById(R.id.ic_yahoo_table);
        View userTable = findViewById(R.id.ic_user_table);

        notifyOn = notifyEnabled;
        if (emailAddr != null) {
            // An address of one character or less counts as empty: no table is filled, and the
            // gmail field only gets the cursor-to-start focus listener.
            if (emailAddr.length() > 1) {

                String pw = AppState.smtpConfig.storage.password;
                if (pw != null) {
                    // The stored password is decoded from Base64 text before it is displayed.
                    pw = new String(Base64.decode(pw, Base64.NO_WRAP));
                } else {
                    pw = "";
                }

                View choseTable = null;
                if (emailAddr.indexOf("@gmail") >= 0) {
                    choseTable = gmailTable;
                } else if (emailAddr.indexOf("@outlook") >= 0 || serverAddr.equals(OUTLOOK_HOST)) {
                    choseTable = hotmailTable;
                } else if (emailAddr.indexOf("@yahoo") >= 0) {
                    choseTable = yahooTable;
                } else {
                    // Use User Table
                    choseTable = userTable;
                }
                // Only the chosen table gets the length limit. The address is also written into
                // the manual table, so switching to manual still shows it.
                EditText editText = choseTable.findViewById(R.id.ic_email_addr);
                setMaxLenth(editText, addrMaxLength);
                ((EditText) choseTable.findViewById(R.id.ic_email_addr)).setText(emailAddr);
                ((EditText) userTable.findViewById(R.id.ic_email_addr)).setText(emailAddr);

                // This condition reduces to a non-null, non-empty stored password; an empty one
                // leaves the cleared field in place.
                if (AppState.smtpConfig.storage.password != null && AppState.smtpConfig.storage.password.length() > 0 && !AppState.smtpConfig.storage.password.equals("")) {
                    ((TextView) choseTable.findViewById(R.id.ic_password)).setText(pw);
                }

            } else {
                View emailAddress = gmailTable.findViewById(R.id.ic_email_addr);
                emailAddress.setOnFocusChangeListener(((view, hasFocus) -> moveCursorToStart(view, hasFocus)));
            }
        }
        setMaxLenth(userTable.findViewById(R.id.ic_smtp_server), smtpServerMaxLength);
        ((EditText) userTable.findViewById(R.id.ic_smtp_server)).setText(serverAddr);
        // -1 means no stored port, so the field keeps its current text.
        int port = AppState.smtpConfig.storage.port;
        if (port != -1) {
            ((EditText) userTable.findViewById(R.id.ic_smtp_server_port)).setText("" + port);
        }
        if (recipient != null) {
            setMaxLenth(userTable.findViewById(R.id.ic_recipient), recipientMaxLength);
            ((EditText) userTable.findViewById(R.id.ic_recipient)).setText(recipient);
        }

        // Read later by setupUserTableListeners to preselect the security spinner.
        securityIndex = AppState.smtpConfig.storage.useSsl;
        authEnabled = isValueOne(AppState.smtpConfig.storage.auth);
        setSwitchState(authEnabled, userTable.findViewById(R.id.ic_authen));

        // The account is written before the password is decoded, so malformed password text leaves
        // a filled account and an unchanged password field.
        try {
            String accountStr = new String(Base64.decode(AppState.smtpConfig.storage.username, Base64.NO_WRAP));
            setMaxLenth(userTable.findViewById(R.id.ic_account), accountMaxLength);
            ((EditText) userTable.findViewById(R.id.ic_account)).setText(accountStr);
            accountStr = new String(Base64.decode(AppState.smtpConfig.storage.password, Base64.NO_WRAP));
            ((TextView) userTable.findViewById(R.id.ic_password)).setText(accountStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setSwitchState(notifyEnabled, findViewById(R.id.ic_notify));

        // Gives the preset password fields a dialog on click. initLayout and updatePage run
        // initTables after this, which replaces these listeners; after applyConfigToSettings these
        // listeners stay in place.
        gmailTable.findViewById(R.id.ic_password).setOnClickListener((View view) -> onGmailPasswordClick(view));
        yahooTable.findViewById(R.id.ic_password).setOnClickListener((View view) -> onYahooPasswordClick(view));
        hotmailTable.findViewById(R.id.ic_password).setOnClickListener((view) -> onHotmailPasswordClick(view));
    }

    /**
     * Dispatches device replies by message id: 20 is a test result, 21 a finished save and 22
     * loaded settings. The payload is decoded with the platform default charset over the first
     * length bytes.
     */
    @Override
    public void onDataReceived(int msg, int msgId, byte[] jsonStr, int length) {
        String recvStr;
        CmdResponse discoverResponse;
        recvStr = new String(jsonStr, 0, length);

        switch (msgId) {
            case 20:

                if (debugEnabled) {
                    Log.e(tag, "DO TEST EMAIL NOTIFY SUCCESS");
                    Log.e(tag, "Do test EMAIL str = \n" + recvStr);
                }

                hidePageWaiting();

                discoverResponse = JsonUtils.parseCommand(recvStr, CmdResponse.class);
                if (discoverResponse == null) return;

                if (debugEnabled) {
                    Log.e(tag, "Result Code = " + discoverResponse.cmdResult);
                }
                // Device result codes: 1 is success and the negative values name the failing step;
                // any other value shows the generic message.
                final int CMD_SUCCESS = 1;
                final int MAIL_DNS_ERROR = -1;
                final int MAIL_LOGIN_FAIL = -2;
                final int MAIL_CONNECT_FAIL = -3;
                final int MAIL_SEND_FAIL = -4;
                switch (discoverResponse.cmdResult) {
                    case CMD_SUCCESS: {
                        // Success: check whether the configuration has changed.
                        if (isConfigChanged()) {
                            // Ask whether to save the new configuration.
                            scheduleSaveDialog();
                        } else {
                            // All SMTP configuration remains unchanged.
                            // Indicate to the user that a test email has been sent.
                            String str = getContext().getString(R.string.ic_str_email_test_rls_0);
                            showError(str);
                        }
                        break;
                    }
                    case MAIL_DNS_ERROR: {
                        String str = getContext().getString(R.string.ic_str_email_test_rls_1);
                        showError(str);
                        break;
                    }
                    case MAIL_LOGIN_FAIL: {
                        String str = getContext().getString(R.string.ic_str_email_test_rls_2);
                        showError(str);
                        break;
                    }
                    case MAIL_CONNECT_FAIL: {
                        String str = getContext().getString(R.string.ic_str_email_test_rls_3);
                        showError(str);
                        break;
                    }
                    case MAIL_SEND_FAIL: {
                        String str = getContext().getString(R.string.ic_str_email_test_rls_4);
                        showError(str);
                        break;
                    }
                    default: {
                        String str = getContext().getString(R.string.ic_str_email_test_rls_5);
                        showError(str);
                    }
                }
                break;
            case 21:
                if (debugEnabled) {
                    Log.e(tag, "SET EMAIL NOTIFY SUCCESS");
                }
                // The copy into AppState happens in a posted task after this handler returns,
                // while the back action below is issued right away.
                hidePageWaiting();
                post(() -> onSettingsSaved());
                if (AppLog.backAfterSave) {
                    AppLog.backAfterSave = false;
                    setAction(getContext(), "action.back");
                }
                break;
            case 22:
                if (debugEnabled) {
                    Log.e(tag, "GET EMAIL NOTIFY SUCCESS");
                }
                // Replaces the shared config. A parse failure leaves it null, which makes later
                // loadConfig calls return early.
                AppState.smtpConfig = JsonUtils.parseCommand(recvStr, MailSettings.class);
                if (AppState.smtpConfig == null) return;
                if (debugEnabled) {
                    // the response holds the mail credentials, so only its length is logged
                    Log.e(tag, "EMAIL str length = " + recvStr.length());
                }
                post(() -> onSettingsLoaded());
                hidePageWaiting();
                break;
        }
    }

    /**
     * The host or typed server of the last submit; empty until one happens.
     */
    public String getProvider() {
        return provider;
    }

    @Override
    public void onPageLeave() {
        // Leaving disables the left button, hides the keyboard using the gmail email field
        // whichever table is showing, sends the back action and sets the page index to 5.
        mainFrame.leftButton.setEnabled(false);
        hideKeyboard((EditText) findViewById(R.id.ic_gmail_table).findViewById(R.id.ic_email_addr));
        setAction(getContext(), "action.back");
        AppLog.pageIndex = 5;
    }

    @Override
    public void loadData() {
        // Loading goes through sendCustomCgi; the mail settings themselves are requested in
        // setTitle.
        sendCustomCgi();
    }

    @Override
    public void setBtnStyle(int display) {
        // The display argument is not used; the right button always gets the done icon.
        styleButton(mainFrame.rightButton, R.drawable.m_done, 0, true);
    }

    @Override
    public void setTitle() {
        mainFrame.titleText.setText(R.string.ic_setting_camera_email);
        // Requests the stored settings every time the title is set, sending the current
        // AppState.smtpConfig as the payload; the reply (id 22) rebuilds the page.
        showWaitingByType(2);
        sendCustomCommand("get", AppState.smtpConfig, 22);
    }

    @Override
    public void onSave() {
        Context context = getContext();
        hideKeyboard((EditText) findViewById(R.id.ic_gmail_table).findViewById(R.id.ic_email_addr));
        // Save path: a false result from any check, including a null lifeManager, shows the
        // fill-fields message.
        if (!submitMailConfig(false)) {
            if (debugEnabled) {
                Log.e(tag, "MailNotification, click right, show error");
            }
            showError(context.getResources().getString(R.string.setting_camera_email_fill_fields));
            
        }

    }

    @Override
    public void updatePage() {
        // The same steps as initLayout minus inflation, so the listeners and the spinner are wired
        // again on the existing views.
        AppLog.pageIndex = getPageIndex(this.getClass().getSimpleName());
        loadConfig();
        initTables();
        setupViceSpinner();
    }
}
