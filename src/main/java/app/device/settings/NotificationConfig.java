/*
 * Gson data model for notification settings. "events" holds per-period budget limits and notify
 * flags plus a reconnect flag, and "storage" holds the mail server settings and report switches.
 * Both sections are created with the outer object, and every field has an initial value, so a
 * fresh instance writes no nulls.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationConfig
{
    public class NotifyEvents
    {
        /**
         * Each period pairs a double upper limit with an int notify flag, using the same keys as
         * ConfigEnvelope and DeviceState.
         */
        @Expose @SerializedName("power.budget.day.upperlimit")
        public double dayBudgetUpperLimit = 0.0;

        @Expose @SerializedName("power.budget.day.notify")
        public int dayBudgetNotify = 0;

        @Expose @SerializedName("power.budget.week.upperlimit")
        public double weekBudgetUpperLimit = 0.0;

        @Expose @SerializedName("power.budget.week.notify")
        public int weekBudgetNotify = 0;

        @Expose @SerializedName("power.budget.month.upperlimit")
        public double monthBudgetUpperLimit = 0.0;

        @Expose @SerializedName("power.budget.month.notify")
        public int monthBudgetNotify = 0;

        @Expose @SerializedName("reconnect.notify")
        public int reconnectNotify = 0;
    }

    /**
     * Sits under the "storage" key; its "smtp.username" and "smtp.notify.enable" keys also appear
     * in ConfigEnvelope.StorageSettings.
     */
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

        /**
         * Flags here are ints starting at 0, like the notify and report switches below.
         */
        @Expose @SerializedName("smtp.usessl")
        public int useSsl = 0;

        @Expose @SerializedName("smtp.auth")
        public int auth = 0;

        @Expose @SerializedName("smtp.username")
        public String username = "";

        @Expose @SerializedName("smtp.password")
        public String password = "";

        @Expose @SerializedName("smtp.notify.enable")
        public int notifyEnable = 0;

        @Expose @SerializedName("smtp.toggle.notify.enable")
        public int toggleNotifyEnable = 0;

        @Expose @SerializedName("smtp.report.day.notify.enable")
        public int dayReportNotifyEnable = 0;

        @Expose @SerializedName("smtp.report.week.notify.enable")
        public int weekReportNotifyEnable = 0;

        @Expose @SerializedName("smtp.report.month.notify.enable")
        public int monthReportNotifyEnable = 0;
    }

    @Expose @SerializedName("events")
    public NotifyEvents events = new NotifyEvents();
    @Expose @SerializedName("storage")
    public SmtpSettings storage = new SmtpSettings();
}
