/*
 * Keeps one separator string, fixed at construction.
 */
package app.util.join;

/**
 * Holds the separator put between joined parts.
 */
public class Joiner {

    private final String separator;

    public Joiner(String separator) {
        this.separator = separator;
    }
}
