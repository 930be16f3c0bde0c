/*
 * Gson model for SMTP settings under the "storage" key, pairing each editable value with a limit
 * reported beside it, such as "smtp.server.maxlen" or "smtp.port.max". The limits are plain
 * integers, and nothing in this class checks a value against them. StorageSettings uses the same
 * outer and inner keys without the limit fields.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MailSettings {

    @SerializedName("storage")
    @Expose
    public SmtpLimits storage = new SmtpLimits();

    public class SmtpLimits {

        @SerializedName("smtp.server")
        @Expose
        public String server = "";

        @SerializedName("smtp.server.maxlen")
        @Expose
        public int serverMaxLen = 0;

        /**
         * Starts at -1 rather than 0, unlike the other integers, so an unset port can be told
         * apart from a port value of 0.
         */
        @SerializedName("smtp.port")
        @Expose
        public int port = -1;

        @SerializedName("smtp.port.max")
        @Expose
        public int portMax = 0;

        @SerializedName("smtp.rcpt")
        @Expose
        public String recipient = "";

        @SerializedName("smtp.rcpt.maxlen")
        @Expose
        public int recipientMaxLen = 0;

        @SerializedName("smtp.retn")
        @Expose
        public String returnAddress = "";

        @SerializedName("smtp.retn.maxlen")
        @Expose
        public int returnAddressMaxLen = 0;

        @SerializedName("smtp.usessl")
        @Expose
        public int useSsl = 0;

        @SerializedName("smtp.auth")
        @Expose
        public int auth = 0;

        @SerializedName("smtp.username")
        @Expose
        public String username = "";

        @SerializedName("smtp.username.minlen")
        @Expose
        public int usernameMinLen = 0;

        @SerializedName("smtp.username.maxlen")
        @Expose
        public int usernameMaxLen = 0;

        /**
         * Unlike StorageSettings, this class has no setter that Base64-encodes the username or
         * password; both strings are kept exactly as assigned or parsed.
         */
        @SerializedName("smtp.password")
        @Expose
        public String password = "";

        @SerializedName("smtp.password.minlen")
        @Expose
        public int passwordMinLen = 0;

        @SerializedName("smtp.password.maxlen")
        @Expose
        public int passwordMaxLen = 0;

        @SerializedName("smtp.notify.enable")
        @Expose
        public int notifyEnable = 0;
    }
}
