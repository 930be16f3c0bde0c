/*
 * Gson data model for a device state object. "status" carries the switch and the live current and
 * wattage, and "basic" the firmware version and length limits. "storage" holds energy totals per
 * day, week and month, and "events" the budget and over-limit settings. All four sections are
 * created with the outer object, so a fresh instance has none null.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceState
{
    public class PowerStatus
    {
        @Expose @SerializedName("systemtime")
        public String systemTime;

        /**
         * A time string kept exactly as received; this class applies no format to it.
         */
        @Expose @SerializedName("power.last.toggle.time")
        public String lastToggleTime;

        @Expose @SerializedName("power.switch")
        public int powerSwitch = 0;

        @Expose @SerializedName("power.current.ampere")
        public double currentAmpere = 0.0;

        @Expose @SerializedName("power.current.watt")
        public double currentWatt = 0.0;

        @Expose @SerializedName("power.nexttoggle")
        public int nextToggle = 0;
    }

    public class DeviceBasic
    {
        @Expose @SerializedName("fwversion")
        public String firmwareVersion = "";
        /**
         * Length limits arrive as ints; nothing in this class enforces them.
         */
        @Expose @SerializedName("name.maxlen")
        public int nameMaxLen = 0;
        @Expose @SerializedName("password.maxlen")
        public int passwordMaxLen = 0;
    }

    /**
     * The budget, push, notify and upper-limit keys match ConfigEnvelope.PowerEventsSettings, so
     * one JSON events object maps onto either class.
     */
    public class PowerBudgetEvents
    {
        @Expose @SerializedName("power.occur.over.w.time")
        public String overWattTime;

        @Expose @SerializedName("power.occur.over.a.time")
        public String overAmpTime;

        /**
         * No initializer, so the three push fields start at Java's default 0.
         */
        @Expose @SerializedName("power.budget.day.push")
        public int dayBudgetPush;

        @Expose @SerializedName("power.budget.week.push")
        public int weekBudgetPush;

        @Expose @SerializedName("power.budget.month.push")
        public int monthBudgetPush;

        @Expose @SerializedName("power.budget.unitprice")
        public double unitPrice = 0.0;

        @Expose @SerializedName("power.budget.day.notify")
        public int dayBudgetNotify = 0;

        @Expose @SerializedName("power.budget.week.notify")
        public int weekBudgetNotify = 0;

        @Expose @SerializedName("power.budget.month.notify")
        public int monthBudgetNotify = 0;

        @Expose @SerializedName("power.budget.day.enable")
        public int dayBudgetEnable = 0;

        @Expose @SerializedName("power.budget.week.enable")
        public int weekBudgetEnable = 0;

        @Expose @SerializedName("power.budget.month.enable")
        public int monthBudgetEnable = 0;

        @Expose @SerializedName("power.budget.day.upperlimit")
        public double dayBudgetUpperLimit = 0.0;

        @Expose @SerializedName("power.budget.week.upperlimit")
        public double weekBudgetUpperLimit = 0.0;

        @Expose @SerializedName("power.budget.month.upperlimit")
        public double monthBudgetUpperLimit = 0.0;

        @Expose @SerializedName("power.over.w.upperlimit")
        public double overWattUpperLimit = 0.0;

        @Expose @SerializedName("power.over.a.upperlimit")
        public double overAmpUpperLimit = 0.0;
    }

    /**
     * Energy totals per period as doubles, keyed like PowerConfig.PowerEnergyStorage.
     */
    public class EnergyStorage
    {
        @Expose @SerializedName("power.energy.day")
        public double dayEnergy = 0.0;

        @Expose @SerializedName("power.energy.week")
        public double weekEnergy = 0.0;

        @Expose @SerializedName("power.energy.month")
        public double monthEnergy = 0.0;
    }

    @Expose @SerializedName("status")
    public PowerStatus status = new PowerStatus();
    @Expose @SerializedName("basic")
    public DeviceBasic basic = new DeviceBasic();
    @Expose @SerializedName("storage")
    public EnergyStorage storage = new EnergyStorage();
    @Expose @SerializedName("events")
    public PowerBudgetEvents events = new PowerBudgetEvents();
}
