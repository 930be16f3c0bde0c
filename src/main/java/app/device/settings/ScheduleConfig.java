/*
 * Gson data model for seven schedule slots, numbered 0 to 6, under a "feature" section. Each slot
 * has three keys: an int state switch, a state string and a rules list string. The section is
 * created with the outer object.
 */
package app.device.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScheduleConfig
{
    public class ScheduleFeature
    {
        /**
         * Switch ints start at 0; the state and rules strings start null and are left out when
         * Gson writes with its default settings.
         */
        @Expose @SerializedName("schedule.0.state.switch")
        public int schedule0StateSwitch = 0;

        @Expose @SerializedName("schedule.0.state")
        public String schedule0State;

        /**
         * The rules list is carried as one String; this class does no parsing of its content.
         */
        @Expose @SerializedName("schedule.0.rules.list")
        public String schedule0Rules;

        @Expose @SerializedName("schedule.1.state.switch")
        public int schedule1StateSwitch = 0;

        @Expose @SerializedName("schedule.1.state")
        public String schedule1State;

        @Expose @SerializedName("schedule.1.rules.list")
        public String schedule1Rules;

        @Expose @SerializedName("schedule.2.state.switch")
        public int schedule2StateSwitch = 0;

        @Expose @SerializedName("schedule.2.state")
        public String schedule2State;

        @Expose @SerializedName("schedule.2.rules.list")
        public String schedule2Rules;

        @Expose @SerializedName("schedule.3.state.switch")
        public int schedule3StateSwitch = 0;

        @Expose @SerializedName("schedule.3.state")
        public String schedule3State;

        @Expose @SerializedName("schedule.3.rules.list")
        public String schedule3Rules;

        @Expose @SerializedName("schedule.4.state.switch")
        public int schedule4StateSwitch = 0;

        @Expose @SerializedName("schedule.4.state")
        public String schedule4State;

        @Expose @SerializedName("schedule.4.rules.list")
        public String schedule4Rules;

        @Expose @SerializedName("schedule.5.state.switch")
        public int schedule5StateSwitch = 0;

        @Expose @SerializedName("schedule.5.state")
        public String schedule5State;

        @Expose @SerializedName("schedule.5.rules.list")
        public String schedule5Rules;

        @Expose @SerializedName("schedule.6.state.switch")
        public int schedule6StateSwitch = 0;

        @Expose @SerializedName("schedule.6.state")
        public String schedule6State;

        /**
         * Adding a slot means adding all three keys with the next number in the same pattern.
         */
        @Expose @SerializedName("schedule.6.rules.list")
        public String schedule6Rules;
    }

    @Expose @SerializedName("feature")
    public ScheduleFeature feature = new ScheduleFeature();
}
