/*
 * Gson data holder for budget push and mail-notify settings. The "events" group holds day, week
 * and month push, notify and enable flags plus upper limits, and the "storage" group holds a
 * single mail flag. JsonUtils builds its Gson with excludeFieldsWithoutExposeAnnotation, so a
 * field here without @Expose would be neither read nor written. The JSON keys come only from
 * @SerializedName, so Java fields can be renamed without changing the wire format.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerBudgetConfig {
	
	/**
	 * Created eagerly so that a new instance serializes a full events object rather than null.
	 */
	@Expose
	@SerializedName("events")
	public BudgetPushEvents events = new BudgetPushEvents();

	@Expose
	@SerializedName("storage")
	public SmtpStorage storage = new SmtpStorage();

	public class BudgetPushEvents {
		@Expose
		@SerializedName("push.enable")
		public int pushEnable;
		
		@Expose
		@SerializedName("power.budget.day.push")
		public int dayPush;
		
		@Expose
		@SerializedName("power.budget.week.push")
		public int weekPush;
		
		@Expose
		@SerializedName("power.budget.month.push")
		public int monthPush;
		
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
		@SerializedName("power.budget.day.enable")
		public int dayEnable = 0;

		@Expose
		@SerializedName("power.budget.week.enable")
		public int weekEnable = 0;

		@Expose
		@SerializedName("power.budget.month.enable")
		public int monthEnable = 0;
		
		/**
		 * Limits are doubles, unlike the int flags, so fractional amounts survive a round trip.
		 */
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
	
	public class SmtpStorage {
		@Expose
		@SerializedName("smtp.notify.enable")
		public int smtpNotifyEnable = 0;
	}
}
