/*
 * Static helpers for building and describing smart rules. They choose trigger and condition
 * objects for a device model or event type and look devices and rule entries up in lists. They
 * also map numeric type codes to icons and localized names, and convert and clamp threshold
 * ranges. The icon and name switches share one set of codes: 1 to 5 and 204 map to event strings,
 * and 101, 102 and 104 to action strings. applyRuleValues and applyRuleBounds read a rule's
 * condition position and value text, then write a min and max into an accessor. The bounds variant
 * also handles Celsius (unit 0) and Fahrenheit (unit 1).
 */
package app.rules.util;

import app.rule.data.EventsPayload;
import app.rule.data.NoopSync;
import app.rule.data.SmartbridgeEventSync;
import app.rule.data.SmartbridgeSync;

import android.content.Context;

import config.DeviceRule;
import config.RuleConfig;

import com.garmetra.edilife.R;

import ruleentry.IrRemoteDevice;

import app.device.rule.SelvaTo;
import app.rule.entry.RuleEntry;
import app.rule.model.Device;
import app.rule.model.RuleValue.RuleBoundsAccessor;
import app.rule.model.RuleValue.RuleValueAccessor;

import java.util.List;

public class RuleUtils {
    /**
     * Create a device trigger
     */
    public static RuleConfig createDeviceHandler(String deviceModel) {

        // Only the exact, case-sensitive model string gets the IR remote handler. Every other
        // model, including one that differs only in case, gets an EventsPayload. A null model
        // throws NullPointerException.
        if (deviceModel.equals("IC-5170SC")) {
            return new IrRemoteDevice();
        }
        return new EventsPayload();
    }

    /**
     * Create rule condition
     */
    public static DeviceRule createRuleCondition(String mac, int eventType) {
        // Codes 4 and 204 build conditions bound to the given MAC. Any other code yields a
        // NoopSync, which is built without the MAC.
        switch (eventType) {
            case 4:
                return new SmartbridgeEventSync(mac);
            case 204:
                return new SmartbridgeSync(mac);

                default:
                    return new NoopSync();
        }
    }

    /**
     * Find device from specified group
     */
    public static Device findByName(List<Device> devices, String name) {
        // Linear scan that returns the first device whose name equals the argument, or null when
        // none does. A device with a null name throws NullPointerException during the scan.
        for (int i = 0, j = devices.size(); i < j; i ++) {
            if (devices.get(i).getName().equals(name)) {
                return devices.get(i);
            }
        }
        return null;
    }

    /**
     * Find device from specified group
     */
    public static Device findByDeviceType(List<Device> devices, String mac) {
        // Matches on getMac and returns the first device with an equal MAC, or null when none
        // matches.
        for (int i = 0, j = devices.size(); i < j; i ++) {
            if (devices.get(i).getMac().equals(mac)) {
                return devices.get(i);
            }
        }
        return null;
    }

    /**
     * Integer arithmetic truncates toward zero, so a round trip can drift. 100°F gives 68*5/9 =
     * 37, and 0°F gives -160/9 = -17. Going back, celsiusToFahrenheit(37) gives 333/5+32 = 98.
     */
    public static int fahrenheitToCelsius(int fahrenheit) { return (fahrenheit - 32) * 5 / 9; }
    public static int celsiusToFahrenheit(int celsius) { return (celsius * 9 / 5) + 32; }

    /**
     * Get rule & device icon
     */
    public static int getEventIcon(int type) {
        // Stays 0 for any unlisted code, so callers get 0 instead of a drawable id for an unknown
        // type.
        int eventIcon = 0;
        switch (type) {
            case 4:
                eventIcon = R.drawable.event_temperature;
                break;
            case 1:
                eventIcon = R.drawable.event_motion;
                break;
            case 2:
                eventIcon = R.drawable.event_pir;
                break;
            case 5:
                eventIcon = R.drawable.ic_door;
                break;

            case 3:
                eventIcon = R.drawable.event_sound;
                break;
            case 101:
                eventIcon = R.drawable.action_switch_on;
                break;
            case 102:
                eventIcon = R.drawable.action_switch_off;
                break;
            case 104:
                eventIcon = R.drawable.ic_music_down;
                break;

            case 204:
                eventIcon = R.drawable.event_humidity;
                break;
        }
        return eventIcon;
    }

    /**
     * Get rule & device name
     */
    public static String getTypeName(Context context, int type) {
        // The fallback is a fixed English string, while every listed code is read from localized
        // resources.
        String eventName = "Unknown type";
        switch (type) {
            case 4:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_temperature);
                break;
            case 1:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_motion);
                break;
            case 2:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_pir);
                break;
            case 5:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_door);
                break;

            case 3:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_sound);
                break;

            case 101:
                eventName = context.getResources().getString(R.string.m_smart_rule_action_switch_on);
                break;
            case 102:
                eventName = context.getResources().getString(R.string.m_smart_rule_action_switch_off);
                break;
            case 104:
                eventName = context.getResources().getString(R.string.m_smart_rule_action_play_music);
                break;
            case 204:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_humidity);
                break;
        }
        return eventName;
    }

    /**
     * Get rule & device type label
     */
    public static String getTypeLabel(Context context, int type, int label) {
        String eventName = "Unknown type";

        // Labels 4 to 6 move types below 200 into the 200 range
        if (label > 3 && label < 7 && type < 200) {
            type += 200;
        }

        // After the shift, type 4 with label 5 becomes 204 and shows the humidity name. Type 1
        // becomes 201, which has no case and falls back to Unknown type. Type 204 is not below
        // 200, so it is never shifted.
        switch (type) {
            case 4:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_temperature);
                break;
            case 1:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_motion);
                break;
            case 2:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_pir);
                break;
            case 5:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_door);
                break;

            case 3:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_sound);
                break;
            case 101:
                eventName = context.getResources().getString(R.string.m_smart_rule_action_switch_on);
                break;
            case 102:
                eventName = context.getResources().getString(R.string.m_smart_rule_action_switch_off);
                break;
            case 104:
                eventName = context.getResources().getString(R.string.m_smart_rule_action_play_music);
                break;

            case 204:
                eventName = context.getResources().getString(R.string.m_smart_rule_event_humidity);
                break;
        }

        return eventName;
    }

    /**
     * Find rule description
     */
    public static String findRuleDescription(List<RuleEntry> rules, int eventType, int conditionIndex) {
        // Returns the name of the first rule that matches both the type and the id, or null when
        // none does.
        for (RuleEntry rule : rules) {
            if (rule.getType() == eventType && rule.getId() == conditionIndex) {
                return rule.getName();
            }
        }
        return null;
    }

    /**
     * Convert value for unit
     */
    private static int convertForUnit(RuleBoundsAccessor bounds, int oldUnit, int newUnit, int value) {
        // When the units differ, the accessor's unit is set to oldUnit. The value is then
        // converted with fahrenheitToCelsius when oldUnit is 0, and with celsiusToFahrenheit when
        // it is 1. For example, oldUnit 0, newUnit 1 and value 212 set the unit to 0 and return
        // 100. Any other oldUnit changes the accessor's unit but leaves the value as is.
        if (oldUnit != newUnit) {
            bounds.setUnit(oldUnit);

            switch (oldUnit) {
                case 0:
                    value = fahrenheitToCelsius(value);
                    break;
                case 1:
                    value = celsiusToFahrenheit(value);
                    break;
            }
        }
        return value;
    }

    /**
     * Get value for unit
     */
    private static int toUnitValue(int unit, int value) {
        // Unit 0 returns the value unchanged and unit 1 converts it, so 0 becomes 32 and 1 becomes
        // 33. Any other unit returns 0.
        if (unit == 0) {
            return value;
        }
        if (unit == 1) {
            return celsiusToFahrenheit(value);
        }
        return 0;
    }

    /**
     * Trigger condition
     */
    private static String operatorSymbol(int relation) {
        // Relation 1 renders as at most and 2 as at least; every other value renders as equality.
        switch (relation) {
            case 1:
                return "<=";
            case 2:
                return ">=";
        }
        return "=";
    }

    /**
     * Unit symbol (Celsius or Fahrenheit)
     */
    private static String unitSymbol(int value) {
        // Unit 0 shows degrees Celsius and 1 degrees Fahrenheit; any other value shows the word
        // Unknown.
        switch (value) {
            case 0:
                return "\u00B0C";
            case 1:
                return "\u00B0F";
        }
        return "Unknown";
    }

    /**
     * Trigger type for conditions
     */
    public static String buildConditionText(int type, int operator, String value, int unit) {

        StringBuilder sb = new StringBuilder();

        // Type 4 with operator 1, value "30" and unit 0 gives "<= 30°C". Type 204 with operator 2
        // and "60" gives ">= 60%" and ignores the unit. Every other type gives Unknown type.
        switch (type) {
            case 4:
                return sb.append(operatorSymbol(operator)).append(" ").append(value).append(unitSymbol(unit)).toString();

            case 204:
                return sb.append(operatorSymbol(operator)).append(" ").append(value).append("%").toString();

                default:
                    return "Unknown type";
        }
    }


    /**
     * Apply value
     */
    public static void applyRuleValues(SelvaTo rule, RuleValueAccessor accessor) {
        // Position 1 takes the value text as a new minimum and keeps the accessor's maximum;
        // position 2 does the reverse. Any other position leaves the accessor untouched.
        // Non-numeric text makes Integer.parseInt throw NumberFormatException.
        int position = rule.getEventCondition();
        String rangeMin = rule.getValueText();

        if (position == 1) {
            // min
            int minValue = Integer.parseInt(rangeMin);
            adjustRange(minValue, accessor.getMax(), accessor);
        } else if (position == 2) {
            // max
            int maxValue = Integer.parseInt(rangeMin);
            adjustRange(accessor.getMin(), maxValue, accessor);
        }
    }

    /**
     * Set min & max value range
     */
    private static void adjustRange(int min, int max, RuleValueAccessor accessor) {
        // Equal ends are pulled one apart so the range never collapses. 5 and 5 become 4 to 5,
        // while 0 and 0 become 0 to 1, because a minimum of 0 or below raises the maximum instead.
        if (min == max) {
            if (min > 0) {
                min --;
            } else {
                max ++;
            }
        }
        accessor.setMin(min);
        accessor.setMax(max);
    }

    /**
     * Set min & max range
     */
    public static void applyRuleBounds(SelvaTo rule, RuleBoundsAccessor accessor) {
        // For positions other than 1 or 2 both values stay 0, and adjustBounds then writes a range
        // of 0 to 1.
        int position = rule.getEventCondition();
        int minValue = 0, maxValue = 0;
        String rangeValue = rule.getValueText();
        int unit = rule.getUnit();

        if (position == 1)
        {
            // min
            minValue = Integer.parseInt(rangeValue);
            // getUnit and getMax are evaluated as arguments before convertForUnit runs. The old
            // maximum is therefore read before setUnit switches the accessor to the rule's unit.
            maxValue = convertForUnit(accessor, unit, accessor.getUnit(), accessor.getMax());
        }
        else if (position == 2)
        {
            // max
            minValue = convertForUnit(accessor, unit, accessor.getUnit(), accessor.getMin());
            maxValue = Integer.parseInt(rangeValue);
        }

        adjustBounds(unit, minValue, maxValue, accessor);
    }

    /**
     * Adjust bounds
     */
    private static void adjustBounds(int unit, int min, int max, RuleBoundsAccessor accessor) {
        if (min == max) {
            // The threshold and step come from toUnitValue. Unit 0 has threshold 0 and step 1;
            // unit 1 has threshold 32 and step 33 - 32 = 1. So with unit 1, ends of 50 and 50
            // become 49 to 50, and ends of 20 and 20 become 20 to 21. Any other unit gets
            // threshold 0 and step 0, which leaves equal ends unchanged.
            if (min > toUnitValue(unit, 0)) {
                min -= toUnitValue(unit, 1) - toUnitValue(unit, 0);
            } else {
                max += toUnitValue(unit, 1) - toUnitValue(unit, 0);
            }
        }
        accessor.setMin(min);
        accessor.setMax(max);
    }


}
