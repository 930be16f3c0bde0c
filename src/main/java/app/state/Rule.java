/*
 * Immutable named rule. The constructor sets name, start hour, end hour and enabled flag once;
 * there are no setters and no check that the hours are in range or in order.
 */
package app.state;

public class Rule {
    private String name;
    private int startHour;
    private int endHour;
    private boolean enabled;

    public Rule(String name, int startHour, int endHour, boolean enabled) {
        this.name = name;
        this.startHour = startHour;
        this.endHour = endHour;
        this.enabled = enabled;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
