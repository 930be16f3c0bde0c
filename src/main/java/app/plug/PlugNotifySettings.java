/*
 * Gson model with two top-level objects, events and storage. Each key inside is a literal dotted
 * name such as smtp.port, not a nested path. Numbers start at 0 and strings at empty, so a fresh
 * instance writes every key with every switch off.
 */
package app.plug;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The mail settings an SP-1101W takes: the SMTP account under "storage" and the reconnect notice
 * under "events".
 */
public class PlugNotifySettings
{
    public class NotifyEvents
    {
        @Expose @SerializedName("reconnect.notify")
        public int reconnectNotify = 0;
    }

    public class SmtpSettings
    {
        @Expose @SerializedName("smtp.server")
        public String server = "";
        @Expose @SerializedName("smtp.port")
        public int port = 0;
        @Expose @SerializedName("smtp.rcpt")
        public String recipient = "";
        @Expose @SerializedName("smtp.retn")
        public String returnAddress = "";
        @Expose @SerializedName("smtp.usessl")
        public int useSsl = 0;
        @Expose @SerializedName("smtp.auth")
        public int auth = 0;
        @Expose @SerializedName("smtp.username")
        public String username = "";
        /**
         * Per CipherManager, the account credentials kept here are the Base64 form; both fields
         * are written exactly as set.
         */
        @Expose @SerializedName("smtp.password")
        public String password = "";
        @Expose @SerializedName("smtp.notify.enable")
        public int notifyEnable = 0;
        /**
         * notifyEnable and toggleNotifyEnable are separate switches, each written under its own
         * key.
         */
        @Expose @SerializedName("smtp.toggle.notify.enable")
        public int toggleNotifyEnable = 0;
    }

    @Expose @SerializedName("events")
    public NotifyEvents events = new NotifyEvents();
    @Expose @SerializedName("storage")
    public SmtpSettings smtp = new SmtpSettings();
}
