/*
 * Holds a name array and a bucket array half its length, with a mask and a three-quarter fill
 * threshold derived from the capacity. A single root, EMPTY, is built at class load with capacity
 * 64. Every table from createDefault or createSeeded is a new instance that gets references to the
 * root's arrays, size and count, plus its own seed. Children get parentSeed -1 and read their
 * canonicalize setting from it; the root sets canonicalize directly and is the only table marked
 * shared.
 */
package app.collection.hash;

import app.json.HashUtil;

/**
 * Symbol table for name canonicalization. Seeded tables are created from a
 * shared empty root and start out with the root's arrays.
 */
public final class SymbolTable {

    // --- Parent/sibling chain ---

    /** Parent table. */
    protected SymbolTable parent;

    /** Feature flags from which the canonicalize setting is read. */
    protected final int parentSeed;

    /** Whether field name canonicalization is enabled. */
    protected boolean canonicalize;

    /** True only for the EMPTY root table. */
    protected boolean shared;

    // --- Table data ---

    /** Bucket array, half the length of {@link #names}. */
    protected Placeholder[] buckets;

    /** Name slots. */
    protected String[] names;

    /** Count carried over to tables created from this one. */
    protected int count;

    /** Size carried over to tables created from this one. */
    protected int size;

    /** Fill threshold: three quarters of the capacity. */
    protected int threshold;

    /** Bucket mask for {@code & mask} indexing. */
    protected int mask;

    /** Capacity of the root table. */
    protected static final int MIN_BUCKET_COUNT = 64;

    /** Hash seed. */
    private final int seed;

    /** Root table from which seeded tables are created. */
    static final SymbolTable EMPTY = new SymbolTable();

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    private SymbolTable() {
        // The root sets its flags directly instead of reading them from parentSeed, and uses seed
        // zero.
        this.canonicalize = true;
        this.parentSeed = -1;
        this.shared = true;
        int seed = 0;
        this.seed = seed;
        int alen = MIN_BUCKET_COUNT;
        this.count = 0;
        // Capacity 64 gives 64 name slots, 32 buckets, mask 63 and threshold 48.
        initTables(alen);
    }

    /** Rehash threshold: three quarters of the capacity. */
    private static int minThreshold(int capacity) {
        // Subtracts a quarter using a shift: 64 gives 48, and below 4 the quarter rounds to zero,
        // so the threshold equals the capacity.
        return capacity - (capacity >> 2);
    }

    /**
     * Factory: creates a table seeded from the current time.
     */
    public static SymbolTable createDefault() {
        long now = System.currentTimeMillis();
        // Addition binds tighter than |, so the folded high and low halves of the clock are summed
        // first and then the low bit is set, giving an odd seed.
        return createSeeded((int) now + (int) (now >>> 32) | 1);
    }

    protected static SymbolTable createSeeded(int seed) {
        // All seeded tables go through the root, so each one starts with the root's arrays rather
        // than fresh ones.
        return EMPTY.newChild(seed);
    }

    /** Allocate symbol and bucket arrays at the given capacity. */
    private void initTables(int requestedCapacity) {
        this.names = new String[requestedCapacity];
        this.buckets = new Placeholder[requestedCapacity >> 1];
        // The mask assumes a power-of-two capacity: with 64, hash & 63 covers 0 to 63.
        this.mask = requestedCapacity - 1;
        this.size = 0;
        this.count = 0;
        this.threshold = minThreshold(requestedCapacity);
    }

    /**
     * Create a table with the given seed that shares this table's arrays,
     * has no parent and has all feature flags set.
     */
    private SymbolTable newChild(int seed) {
        // Passes null as the parent and -1, which has every bit set, as the flag word.
        return new SymbolTable(null, -1, this.names, this.buckets, this.size, seed, this.count);
    }

    /** Wire parent + child arrays for a new child instance. */
    private SymbolTable(SymbolTable parent, int parentSeed,
                        String[] parentSymbols, Placeholder[] parentBuckets,
                        int parentSize, int seed, int parentCount) {
        super();
        this.parent = parent;
        this.parentSeed = parentSeed;
        // The setting comes from the flag word, so for children of EMPTY it is whatever the flag
        // reports for a word with all bits set.
        this.canonicalize = HashUtil.CanonicalizeFlags.CANONICALIZE_FIELD_NAMES.isEnabledIn(parentSeed);
        // The arrays are assigned by reference, not copied, so every child of EMPTY holds the same
        // names and buckets objects as the root and as each other, and writes to their contents
        // are seen by all of them.
        this.names = parentSymbols;
        this.buckets = parentBuckets;
        this.size = parentSize;
        this.seed = seed;
        // Threshold and mask are recomputed from the shared array length; for the root's 64 slots
        // they come out as 48 and 63, the same as the root's.
        int capacity = parentSymbols.length;
        this.threshold = minThreshold(capacity);
        this.mask = capacity - 1;
        this.count = parentCount;
        // Only the root keeps shared set.
        this.shared = false;
    }

    /**
     * Element type of the bucket array.
     */
    static final class Placeholder {}
}
