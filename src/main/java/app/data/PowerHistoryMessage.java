/*
 * Gson holder for one "events" object that carries an energy history with its date and unit as
 * strings, plus a double unit price that starts at 0.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerHistoryMessage {

	@Expose
	@SerializedName("events")
	public PowerHistory events = new PowerHistory();

	public class PowerHistory {
		@Expose
		@SerializedName("power.energy.history")
		public String history;

		@Expose
		@SerializedName("power.energy.history.date")
		public String historyDate;

		@Expose
		@SerializedName("power.energy.history.unit")
		public String historyUnit;
		
		@Expose
		@SerializedName("power.budget.unitprice")
		public double budgetUnitPrice = 0;
	}

}
