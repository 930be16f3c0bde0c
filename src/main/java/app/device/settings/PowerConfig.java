/*
 * Gson data model for power readings. "status" carries switch state, timestamps and live current
 * and wattage, and "events" the over-limit times, values and unit price. "storage" holds the day,
 * week and month energy totals. Each section is created with the outer object.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerConfig
{
    public class PowerSwitchStatus
    {
        /**
         * The time strings start null, while the numeric fields start at zero.
         */
        @Expose @SerializedName("systemtime")
        public String systemTime;
        @Expose @SerializedName("power.last.toggle.time")
        public String lastToggleTime;
        @Expose @SerializedName("power.switch")
        public int powerSwitch = 0;
        @Expose @SerializedName("power.nexttoggle")
        public int nextToggle = 0;
        @Expose @SerializedName("power.current.ampere")
        public double currentAmpere = 0.0;
        @Expose @SerializedName("power.current.watt")
        public double currentWatt = 0.0;
    }

    public class PowerEvents
    {
        @Expose @SerializedName("power.occur.over.w.time")
        public String overWattTime;
        @Expose @SerializedName("power.occur.over.a.time")
        public String overAmpTime;
        /**
         * Values under the "over.w.value" and "over.a.value" keys, distinct from the "upperlimit"
         * keys that OverLimitConfig carries.
         */
        @Expose @SerializedName("power.occur.over.w.value")
        public double overWattValue = 0.0;
        @Expose @SerializedName("power.occur.over.a.value")
        public double overAmpValue = 0.0;
        @Expose @SerializedName("power.budget.unitprice")
        public double unitPrice = 0.0;
    }

    public class PowerEnergyStorage
    {
        @Expose @SerializedName("power.energy.day")
        public double dayEnergy = 0.0;
        @Expose @SerializedName("power.energy.week")
        public double weekEnergy = 0.0;
        @Expose @SerializedName("power.energy.month")
        public double monthEnergy = 0.0;
    }

    @Expose @SerializedName("status")
    public PowerSwitchStatus status = new PowerSwitchStatus();
    @Expose @SerializedName("events")
    public PowerEvents events = new PowerEvents();
    @Expose @SerializedName("storage")
    public PowerEnergyStorage storage = new PowerEnergyStorage();
}
