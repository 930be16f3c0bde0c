/*
 * Tests enum flags as bits: isEnabledIn checks bit ordinal(), so CANONICALIZE_FIELD_NAMES (ordinal
 * 0) is on for flags 1 or 3 and off for 2.
 */
package app.json;

/**
 * Feature flags read from a symbol table's seed.
 */
public class HashUtil {

    /**
     * Each flag is one bit of the seed, at its ordinal.
     */
    public enum CanonicalizeFlags {
        CANONICALIZE_FIELD_NAMES;

        public boolean isEnabledIn(int flags) {
            return (flags & (1 << ordinal())) != 0;
        }
    }
}
