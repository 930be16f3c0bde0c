/*
 * Gson model of the SMTP test body: one storage object whose keys contain the smtp. prefix inside
 * the key strings. They come out as dotted names such as smtp.port, not as nested objects.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * SMTP values for a test mail (job 101), under storage. Account and password go as the cipher
 * gives them.
 */
public class SmtpRequest
{
    public class SmtpTest
    {
        @Expose @SerializedName("smtp.server")
        public String server = "";
        @Expose @SerializedName("smtp.port")
        public int port = 0;
        @Expose @SerializedName("smtp.rcpt")
        public String recipient = "";
        @Expose @SerializedName("smtp.retn")
        public String returnAddress = "";
        /**
         * Numbers start at 0 and strings at empty rather than null, so unset values are still
         * written instead of being left out.
         */
        @Expose @SerializedName("smtp.usessl")
        public int useSsl = 0;
        @Expose @SerializedName("smtp.auth")
        public int auth = 0;
        @Expose @SerializedName("smtp.username")
        public String username = "";
        @Expose @SerializedName("smtp.password")
        public String password = "";
    }

    @Expose @SerializedName("storage")
    public SmtpTest storage = new SmtpTest();
}
