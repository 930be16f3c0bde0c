/*
 * Keeps one int array of eight ints per hash slot, split into a primary region (four ints per
 * slot), a secondary region (two per slot), a tertiary region (one per slot) and a spill region
 * that starts at seven times the hash size. The constructor rounds the requested size and builds
 * an immutable TableState, which it stores in an AtomicReference. It then copies that state's
 * size, count and array into the mutable fields, and derives the region boundaries from the size.
 * The counting methods scan between those boundaries, checking the fourth int of each four-int
 * entry, and toString combines their results.
 */
package app.collection.hash;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Hash table of int quads split into primary, secondary, tertiary and spill
 * regions, with occupancy statistics for each region.
 */
public final class IntHashTable {

    // --- Parent/sibling chain ---

    /** Parent table; never set. */
    protected final IntHashTable parent = null;

    /** Flag set at construction; true for tables made by the factory. */
    protected boolean canonicalize;

    /** Flag set at construction; true for tables made by the factory. */
    protected final boolean shared;

    // --- Concurrent state ---

    /** Current table state, held for atomic replacement. */
    protected final AtomicReference<TableState> tableRef;

    /** Hash seed for this table instance. */
    private final int seed;

    // --- Table sizing configuration ---

    /** Smallest initial size; larger sizes are rounded up to a power of two. */
    protected static final int DEFAULT_TABLE_SIZE = 16;

    // --- Storage ---

    /** Quad slots, four ints per entry; an entry is occupied when its last int is non-zero. */
    protected int[] table;

    /** Hash size; the quad array spans {@code size << 3} ints. */
    protected int size;
    /** Number of entries. */
    protected int elementCount;

    /** Boundary: end of primary entry region. */
    protected int primaryEnd;
    /** Boundary: end of secondary bucket region. */
    protected int secondaryEnd;

    /** Boundary: end of the used spill region. */
    protected int totalSlots;

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    private IntHashTable(int initialSize, boolean canonicalize, int seed, boolean shared) {
        this.canonicalize = canonicalize;
        this.seed = seed;
        this.shared = shared;
        // Sizes below 16 or not a power of two are replaced by the smallest power of two, starting
        // at 16 and doubling, that reaches the request: 20 becomes 32, 5 becomes 16 and 64 stays
        // 64. Zero or negative requests also give 16.
        if (initialSize < DEFAULT_TABLE_SIZE || (initialSize & (initialSize - 1)) != 0) {
            int newSize = DEFAULT_TABLE_SIZE;
            while (newSize < initialSize) newSize += newSize;
            initialSize = newSize;
        }
        // The state is built from the rounded size and then read back, so the fields below mirror
        // the object held by the reference; the table field and the state share one slots array.
        this.tableRef = new AtomicReference<>(TableState.create(initialSize));
        TableState state = this.tableRef.get();
        this.size = state.size;
        this.elementCount = state.count;
        this.table = state.slots;
        // Boundaries are in ints. For size 64, primaryEnd is 256, secondaryEnd is 384, the
        // tertiary region runs to 448 and totalSlots starts at 448, the spill start, so
        // spillCount() is zero after construction.
        this.primaryEnd = state.size << 2;
        this.secondaryEnd = this.primaryEnd + (state.size << 1);
        this.totalSlots = state.spillOffset;
    }

    /**
     * Factory: creates a table seeded from the current time.
     */
    public static IntHashTable create() {
        // Folds the high and low 32 bits of the millisecond clock into one int, then sets the low
        // bit so the seed is always odd and never zero.
        long now = System.currentTimeMillis();
        int seed = (int) now + (int) (now >>> 32);
        return createWithSeed(seed | 1);
    }

    /**
     * Every table made here starts at hash size 64 with both flags set; the seed only goes into
     * the seed field.
     */
    protected static IntHashTable createWithSeed(int seed) {
        return new IntHashTable(64, true, seed, true);
    }

    /** Shift used for a given table size; grows with the size. */
    static int shiftForSize(int tableSize) {
        // The result depends on a quarter of the size: sizes below 256 give 4, up to 1024 give 5,
        // up to 4096 give 6, and larger sizes give 7. For the default 64, bits is 16 and the shift
        // is 4.
        int bits = tableSize >> 2;
        if (bits < 64) return 4;
        if (bits <= 256) return 5;
        if (bits <= 1024) return 6;
        return 7;
    }

    /** Start of the spill region: seven times the hash size. */
    private int spillOffset() {
        // Computes size * 8 - size with a shift; for size 64 this is 448, the same value as
        // TableState.spillOffset.
        int size = this.size;
        return (size << 3) - size;
    }

    // -----------------------------------------------------------------------
    // Statistics / reporting
    // -----------------------------------------------------------------------

    /** Count occupied entries in the primary region. */
    public int countPrimary() {
        int count = 0;
        int st = this.primaryEnd;
        // Index 3 is the fourth int of the first entry, and stepping by four visits the last int
        // of each entry, which marks occupancy; for size 64 this checks 64 entries.
        for (int ix = 3; ix < st; ix += 4) {
            if (this.table[ix] != 0) count++;
        }
        return count;
    }

    /** Count occupied entries in the secondary region. */
    public int countSecondary() {
        int count = 0;
        // Starts at the last int of the first secondary entry; the region holds size/2 entries, 32
        // for size 64.
        int ix = this.primaryEnd + 3;
        int st = this.secondaryEnd;
        while (ix < st) {
            if (this.table[ix] != 0) count++;
            ix += 4;
        }
        return count;
    }

    /** Number of entries in the spill region. */
    public int spillCount() {
        // Spill entries are not scanned: the result is the number of four-int entries between the
        // spill start and totalSlots, zero until totalSlots moves past that start.
        return (this.totalSlots - this.spillOffset()) >> 2;
    }

    /** Count occupied entries in the tertiary region. */
    public int countTertiary() {
        int count = 0;
        int ix = this.secondaryEnd + 3;
        // The tertiary region is size ints long, so the scan covers size/4 entries (16 for size
        // 64) and ends at the spill start.
        int st = ix + this.size;
        while (ix < st) {
            if (this.table[ix] != 0) count++;
            ix += 4;
        }
        return count;
    }

    /** Count occupied entries across the whole quad array. */
    public int totalCount() {
        int count = 0;
        int hashSize = this.size;
        // Scans every entry, spill region included, so occupied spill entries are checked here
        // instead of being reckoned from totalSlots as spillCount() does.
        int st = hashSize << 3;
        for (int ix = 3; ix < st; ix += 4) {
            if (this.table[ix] != 0) count++;
        }
        return count;
    }

    @Override
    public String toString() {
        // Each call rescans the array, whereas elementCount is the value copied from the state at
        // construction and is not recounted.
        int priCount = countPrimary();
        int secCount = countSecondary();
        int terCount = countTertiary();
        int spillCount = spillCount();
        int total = totalCount();

        Object[] args = new Object[]{
                getClass().getName(),
                this.elementCount, this.size,
                priCount, secCount, terCount, spillCount, total,
                priCount + secCount + terCount + spillCount,
                total
        };

        return String.format(
                "[%s: size=%d, hashSize=%d, %d/%d/%d/%d pri/sec/ter/spill (=%s), total:%d]", args);
    }

    /** Immutable table state. */
    private static final class TableState {
        /**
         * All fields are final, but the contents of slots and names stay writable, and the outer
         * table's table field points at this same slots array.
         */
        public final int size;
        public final int count;
        public final int shift;
        public final int[] slots;
        public final String[] names;
        public final int spillOffset;
        public final int capacity;

        public TableState(int size, int count, int shift, int[] slots, String[] names, int spillOffset, int capacity) {
            this.size = size;
            this.count = count;
            this.shift = shift;
            this.slots = slots;
            this.names = names;
            this.spillOffset = spillOffset;
            this.capacity = capacity;
        }

        public static TableState create(int size) {
            // For size 64 this gives 512 slot ints, shift 4, 128 name slots, spill offset 448 and
            // capacity 512, with count starting at zero.
            int slotCount = size << 3;
            int shift = IntHashTable.shiftForSize(size);
            return new TableState(
                    size,
                    0,
                    shift,
                    new int[slotCount],
                    new String[size << 1],
                    slotCount - size,
                    slotCount);
        }
    }

}
