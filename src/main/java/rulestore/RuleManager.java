/*
 * Process-wide store of the rules read from the devices, plus the single rule being added or
 * changed. The edit slot pairs the rule with its list index, and clearEdit resets both together.
 * updateRuleValues rewrites the shown value and unit of a device's temperature and humidity rules
 * after the device reports new thresholds.
 */
package rulestore;

import java.util.ArrayList;
import java.util.List;

import app.device.rule.SelvaTo;
import app.rule.model.Device;
import app.rule.model.RuleValue;

/**
 * The rules read from the devices, in list order, and the one rule being added (edit index -1),
 * edited or deleted until the device confirms it.
 */
public class RuleManager {
    private static RuleManager instance;

    private final List<SelvaTo> rules = new ArrayList<SelvaTo>();
    private SelvaTo editRule;
    private int editIndex = -1;

    /**
     * Creation is lazy and synchronized, but the list itself is not synchronized. After destroy,
     * the next call builds a new, empty manager.
     */
    public static synchronized RuleManager getInstance() {
        if (instance == null) {
            instance = new RuleManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /**
     * Empties this instance but keeps it as the singleton, unlike destroy.
     */
    public void release() {
        rules.clear();
        clearEdit();
    }

    /**
     * Returns the live list, so callers see and make changes directly.
     */
    public List<SelvaTo> getRules() {
        return rules;
    }

    public void clearRules() {
        rules.clear();
    }

    public void addRule(SelvaTo rule) {
        rules.add(rule);
    }

    public void replaceRule(int index, SelvaTo rule) {
        // An index outside the list throws IndexOutOfBoundsException.
        rules.set(index, rule);
    }

    /**
     * Makes rule the one being changed; index is its place in the list, -1 for a new rule.
     */
    public void updateRule(SelvaTo rule, int index) {
        editRule = rule;
        editIndex = index;
    }

    public SelvaTo getEditRule() {
        return editRule;
    }

    public int getEditIndex() {
        return editIndex;
    }

    public void clearEdit() {
        editRule = null;
        editIndex = -1;
    }

    /**
     * Number of rules held by the device of this duid.
     */
    public int countByHost(String host) {
        // The code compares host with the device's name. A null host throws NullPointerException,
        // and rules whose device name is null are never counted.
        int count = 0;
        for (SelvaTo rule : rules) {
            if (host.equals(rule.getDevice().getName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * After the device took new thresholds, its temperature (4) and humidity rules show them again:
     * the lower one for condition 1 (4 when a type 4 rule is humidity), the upper one for 2 (5).
     */
    public void updateRuleValues(Device device) {
        for (SelvaTo rule : rules) {
            // Only rules holding this same Device object are touched, and each one asks for the
            // value under its own smart bridge uid.
            RuleValue value = rule.getDevice() == device ? device.getRuleValue(rule.getSmartbridgeUid()) : null;
            if (value == null || rule.getEventType() != 4 && rule.getEventType() != 204) {
                continue;
            }
            // Worked example: type 4 with condition 5 counts as humidity and becomes condition 2,
            // so it shows the moisture max. Type 204 with condition 1 shows the moisture min. Type
            // 4 with condition 1 shows the temperature min and takes the temperature unit.
            boolean humidity = rule.getEventType() == 204 || rule.getEventCondition() > 3;
            RuleValue.RuleValueAccessor pair = humidity ? value.getMoisture() : value.getTemperature();
            // Conditions 3 and 6 map to 3, so their text is left unchanged. A temperature rule's
            // unit is still updated.
            int condition = rule.getEventCondition() > 3 ? rule.getEventCondition() - 3 : rule.getEventCondition();
            if (condition == 1) {
                rule.setValueText(String.valueOf(pair.getMin()));
            } else if (condition == 2) {
                rule.setValueText(String.valueOf(pair.getMax()));
            }
            if (!humidity) {
                rule.setUnit(value.getTemperature().getUnit());
            }
        }
    }
}
