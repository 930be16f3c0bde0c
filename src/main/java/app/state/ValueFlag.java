/*
 * Immutable pair of a label and a boolean flag, both fixed by the constructor, with no setters.
 */
package app.state;

public class ValueFlag {

    private String label;
    private boolean enabled;

    public ValueFlag(String label,boolean enabled) {
        this.label = label;
        this.enabled=enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getLabel() {
        return this.label;
    }
}
