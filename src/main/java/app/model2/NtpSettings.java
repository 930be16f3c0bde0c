/*
 * Gson model with two top-level objects: "status" holds a "systemtime" string, and "datetime"
 * holds an NTP server string, a "tzminute" integer and a "tzcity" string. TimeSettings uses the
 * same key names and fills them from the phone's clock.
 */
package app.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NtpSettings {
    @SerializedName("status")
    @Expose
    public NtpStatus status = new NtpStatus();

    @SerializedName("datetime")
    @Expose
    public NtpDateTime datetime = new NtpDateTime();

    public class NtpStatus {

        @SerializedName("systemtime")
        @Expose
        public String systemTime = "";
    }

    public class NtpDateTime {

        @SerializedName("ntpserver")
        @Expose
        public String ntpServer = "";

        @SerializedName("tzminute")
        @Expose
        public int tzMinute = 0;

        @SerializedName("tzcity")
        @Expose
        public String tzCity = "";
    }
}
