/*
 * Gson data model for a settings JSON object with three sections, "basic", "events" and "storage".
 * Each section maps to an inner class whose fields carry the device's dotted key names. The outer
 * object creates every section at construction, so a fresh instance has no null section and its
 * fields hold the initial values shown.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigEnvelope
{
    public class BasicSettings {
        @Expose @SerializedName("produce.country.code")
        public int produceCountryCode = 0;
    }

    /**
     * Flags are ints, while limits and price are doubles; the day, week and month budget keys come
     * in matching triples.
     */
    public class PowerEventsSettings
    {
        /**
         * No initializer, so it starts at Java's default 0, as do the three push fields below.
         */
        @Expose @SerializedName("push.enable") public int pushEnable;

        @Expose @SerializedName("power.budget.day.notify") public int dayBudgetNotify = 0;
        @Expose @SerializedName("power.budget.week.notify") public int weekBudgetNotify = 0;
        @Expose @SerializedName("power.budget.month.notify") public int monthBudgetNotify = 0;

        @Expose @SerializedName("power.budget.day.push") public int dayBudgetPush;
        @Expose @SerializedName("power.budget.week.push") public int weekBudgetPush;
        @Expose @SerializedName("power.budget.month.push") public int monthBudgetPush;

        @Expose @SerializedName("power.budget.day.enable") public int dayBudgetEnable = 0;
        @Expose @SerializedName("power.budget.week.enable") public int weekBudgetEnable = 0;
        @Expose @SerializedName("power.budget.month.enable") public int monthBudgetEnable = 0;

        @Expose @SerializedName("power.budget.day.upperlimit") public double dayBudgetUpperLimit = 0.0;
        @Expose @SerializedName("power.budget.week.upperlimit") public double weekBudgetUpperLimit = 0.0;
        @Expose @SerializedName("power.budget.month.upperlimit") public double monthBudgetUpperLimit = 0.0;

        @Expose @SerializedName("power.over.w.upperlimit") public double overWattUpperLimit = 0.0;
        @Expose @SerializedName("power.over.a.upperlimit") public double overAmpUpperLimit = 0.0;

        @Expose @SerializedName("power.budget.unitprice")
        public double unitPrice = 0.0;
    }

    public class StorageSettings
    {
        /**
         * Starts null; Gson by default leaves null fields out of the JSON it writes.
         */
        @Expose @SerializedName("smtp.username")
        public String smtpUsername;

        @Expose @SerializedName("smtp.notify.enable")
        public int smtpNotifyEnable = 0;
    }

    @Expose @SerializedName("basic")
    public BasicSettings basic = new BasicSettings();

    @Expose @SerializedName("events")
    public PowerEventsSettings events = new PowerEventsSettings();

    @Expose @SerializedName("storage")
    public StorageSettings storage = new StorageSettings();
}
