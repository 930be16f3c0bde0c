/*
 * Gson holder for push-notification flags under one "events" object: a master enable, per-period
 * budget pushes, switch, overtime and reconnect pushes, and an overtime value. The budget push
 * keys match those in PowerBudgetConfig.BudgetPushEvents, and the int fields have no initializers,
 * so they start at 0.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushSettings {

	@Expose
	@SerializedName("events")
	public PushEvents events = new PushEvents();

	public class PushEvents {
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
		@SerializedName("power.switch.push")
		public int switchPush;
		
		@Expose
		@SerializedName("power.overtime.push")
		public int overtimePush;
		
		@Expose
		@SerializedName("reconnect.push")
		public int reconnectPush;
		
		@Expose
		@SerializedName("power.overtime")
		public int overtime;
	}
}
