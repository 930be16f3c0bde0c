/*
 * Gson model for SMTP settings sent under "storage", with the same inner keys as MailSettings
 * minus the limit fields. Callers assign most fields directly. Username and password go through
 * setters that store them Base64-encoded.
 */
package app.model2;

import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StorageSettings {

    @SerializedName("storage")
    @Expose
    public SmtpConfig storage = new SmtpConfig();

    /**
     * Encodes the default-charset bytes with NO_WRAP so the result has no line breaks; for
     * example, "user" becomes "dXNlcg==". A null argument throws NullPointerException.
     */
    public void setUsername(String username) {
        storage.username = Base64.encodeToString(username.getBytes(), Base64.NO_WRAP);
    }
    /**
     * Uses the same encoding as setUsername; each call overwrites the stored password.
     */
    public void setPassword(String password) {storage.password = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);}

    public class SmtpConfig {

        @SerializedName("smtp.server")
        @Expose
        public String server = "";

        @SerializedName("smtp.port")
        @Expose
        public int port = -1;

        @SerializedName("smtp.rcpt")
        @Expose
        public String recipient = "";

        @SerializedName("smtp.retn")
        @Expose
        public String returnAddress = "";

        @SerializedName("smtp.usessl")
        @Expose
        public int useSsl = 0;

        @SerializedName("smtp.auth")
        @Expose
        public int auth = 0;

        @SerializedName("smtp.username")
        @Expose
        public String username = "";

        @SerializedName("smtp.password")
        @Expose
        public String password = "";

        @SerializedName("smtp.notify.enable")
        @Expose
        public int notifyEnable = 0;
    }
}
