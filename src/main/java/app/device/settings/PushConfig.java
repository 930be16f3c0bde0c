package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson data model for push settings under "events". It holds a master "push.enable" flag,
 * per-period budget push flags, switch, overtime and reconnect push flags, and the int
 * "power.overtime" value. No field has an initializer, so all start at Java's default 0.
 */
public class PushConfig
{
    public class PushEvents
    {
        @Expose @SerializedName("push.enable")
        public int pushEnable;

        @Expose @SerializedName("power.budget.day.push")
        public int dayBudgetPush;

        @Expose @SerializedName("power.budget.week.push")
        public int weekBudgetPush;

        @Expose @SerializedName("power.budget.month.push")
        public int monthBudgetPush;

        @Expose @SerializedName("power.switch.push")
        public int switchPush;

        @Expose @SerializedName("power.overtime.push")
        public int overtimePush;

        @Expose @SerializedName("reconnect.push")
        public int reconnectPush;

        @Expose @SerializedName("power.overtime")
        public int overtime;
    }

    @Expose @SerializedName("events")
    public PushEvents events = new PushEvents();
}
