/*
 * Gson data holder for budget notification thresholds and mail server settings, read and written
 * through JsonUtils by the dotted keys in @SerializedName. The "events" group repeats the notify
 * and upper-limit keys of PowerBudgetConfig and adds a reconnect flag. The "storage" group holds
 * the mail server account, the SSL and auth flags, and several per-period report switches, and it
 * shares the "smtp.notify.enable" key with PowerBudgetConfig's storage group.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerBudgetSettings {

	@Expose
	@SerializedName("events")
	public BudgetEvents events = new BudgetEvents();

	@Expose
	@SerializedName("storage")
	public SmtpSettings storage = new SmtpSettings();

	/**
	 * Budget events configuration.
	 */
	public class BudgetEvents {
		@Expose
		@SerializedName("power.budget.day.notify")
		public int dayNotify = 0;

		@Expose
		@SerializedName("power.budget.week.notify")
		public int weekNotify = 0;

		@Expose
		@SerializedName("power.budget.month.notify")
		public int monthNotify = 0;

		@Expose
		@SerializedName("reconnect.notify")
		public int reconnectNotify = 0;

		@Expose
		@SerializedName("power.budget.day.upperlimit")
		public double dayUpperLimit = 0;

		@Expose
		@SerializedName("power.budget.week.upperlimit")
		public double weekUpperLimit = 0;

		@Expose
		@SerializedName("power.budget.month.upperlimit")
		public double monthUpperLimit = 0;
	}

	/**
	 * SMTP mail settings.
	 */
	public class SmtpSettings {
		/**
		 * The String fields start null, and the serializeNulls builders in JsonUtils write them as
		 * JSON null rather than leaving them out.
		 */
		@Expose
		@SerializedName("smtp.server")
		public String server;

		@Expose
		@SerializedName("smtp.port")
		public int port = 0;

		@Expose
		@SerializedName("smtp.username")
		public String username;

		@Expose
		@SerializedName("smtp.password")
		public String password;

		@Expose
		@SerializedName("smtp.retn")
		public String returnAddress;

		@Expose
		@SerializedName("smtp.rcpt")
		public String recipient;

		@Expose
		@SerializedName("smtp.usessl")
		public int useSsl = 0;

		@Expose
		@SerializedName("smtp.auth")
		public int auth = 0;

		@Expose
		@SerializedName("smtp.notify.enable")
		public int notifyEnable = 0;

		@Expose
		@SerializedName("smtp.toggle.notify.enable")
		public int toggleNotifyEnable = 0;

		@Expose
		@SerializedName("smtp.report.day.notify.enable")
		public int dayReportNotifyEnable = 0;

		@Expose
		@SerializedName("smtp.report.week.notify.enable")
		public int weekReportNotifyEnable = 0;

		@Expose
		@SerializedName("smtp.report.month.notify.enable")
		public int monthReportNotifyEnable = 0;
	}

}
