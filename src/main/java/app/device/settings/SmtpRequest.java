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
        public String a = "";
        @Expose @SerializedName("smtp.port")
        public int b = 0;
        @Expose @SerializedName("smtp.rcpt")
        public String c = "";
        @Expose @SerializedName("smtp.retn")
        public String d = "";
        @Expose @SerializedName("smtp.usessl")
        public int e = 0;
        @Expose @SerializedName("smtp.auth")
        public int f = 0;
        @Expose @SerializedName("smtp.username")
        public String g = "";
        @Expose @SerializedName("smtp.password")
        public String h = "";
    }

    @Expose @SerializedName("storage")
    public SmtpTest a = new SmtpTest();
}
