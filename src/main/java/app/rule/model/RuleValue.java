/*
 * Holds the thresholds one rule event source carries. The event id and type are fixed at
 * construction, and there are two mutable min/max pairs: temperature with a unit, and moisture
 * without one. The accessor objects are final and returned directly, so callers change them either
 * through the getters or through setTemperature and setMoisture.
 */
package app.rule.model;

/**
 * Thresholds of one event source (a smart bridge sensor by uid, or the camera itself as 0): the
 * temperature pair with its unit (0 Celsius, 1 Fahrenheit) and the moisture pair.
 */
public class RuleValue {

    /**
     * A min and max pair, both 0 until set; nothing here checks that min is not above max.
     */
    public static class RuleValueAccessor {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setMax(int max) {
            this.max = max;
        }
    }

    public static class RuleBoundsAccessor extends RuleValueAccessor {
        private int unit;

        public int getUnit() {
            return unit;
        }

        public void setUnit(int unit) {
            this.unit = unit;
        }
    }

    private final int eventId;
    private final int type;
    private final RuleBoundsAccessor temperature = new RuleBoundsAccessor();
    private final RuleValueAccessor moisture = new RuleValueAccessor();

    public RuleValue(int eventId, int type) {
        this.eventId = eventId;
        this.type = type;
    }

    public int getEventId() {
        return eventId;
    }

    public int getType() {
        return type;
    }

    public RuleBoundsAccessor getTemperature() {
        return temperature;
    }

    public RuleValueAccessor getMoisture() {
        return moisture;
    }

    /**
     * The arguments run unit, max, min, so swapping the last two stores an inverted range with no
     * error.
     */
    public void setTemperature(int unit, int max, int min) {
        temperature.setUnit(unit);
        temperature.setMax(max);
        temperature.setMin(min);
    }

    public void setMoisture(int max, int min) {
        moisture.setMax(max);
        moisture.setMin(min);
    }
}
