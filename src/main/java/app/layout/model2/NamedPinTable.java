/*
 * Sparse table of Platform2 pins addressed by slot number, with a hash index from pin name to
 * slot. pins holds the slots, indices lists the non-null slots in ascending order, and buckets is
 * built from both in the constructor so indexOfKey scans one bucket instead of every pin.
 * Factories turn input without any pin into the shared EMPTY table. withPin returns a new table
 * rather than changing this one, and recomputes indices only when a slot switches between null and
 * non-null.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;

import java.util.Arrays;

public final class NamedPinTable {

    /**
     * Callback for forEachNamed, given each named pin together with its slot index.
     */
    public static interface PinVisitor {
        void visit(Platform2 platform2, int pinId);
    }

    private static final int[] EMPTY_INTS = new int[0];
    private static final int[][] EMPTY_INT_ARRAYS = new int[0][];
    private static final Platform2[] EMPTY_PINS = new Platform2[0];

    /**
     * Shared result for input without pins; its buckets array has length zero, so bucketFor
     * returns no candidates.
     */
    public static final NamedPinTable EMPTY = new NamedPinTable(EMPTY_PINS, EMPTY_INTS);

    private final Platform2[] pins;
    private final int[] indices;
    private final int[][] buckets;

    private NamedPinTable(Platform2[] pins, int[] indices) {
        this.pins = pins;
        this.indices = indices;
        this.buckets = buildBuckets(pins, indices);
    }

    /**
     * Stores the caller's array as given, so slot numbers equal positions in pins and null entries
     * stay as gaps.
     */
    public static final NamedPinTable of(Platform2... pins) {
        final int size = pins != null ? pins.length : 0;
        if (size == 0) {
            return EMPTY;
        }
        int[] indices = nonNullIndices(pins, size);
        return indices.length == 0 ? EMPTY : new NamedPinTable(pins, indices);
    }

    /**
     * Only the first size slots count, and the copy ends at the last non-null one: pins [a, null,
     * b, c] with size 3 gives indices [0, 2] and a slots array of length 3.
     */
    public static final NamedPinTable ofPrefix(Platform2[] pins, int size) {
        int[] indices = nonNullIndices(pins, Math.min(pins.length, size));

        if (indices.length == 0) {
            return EMPTY;
        }
        Platform2[] slots = new Platform2[indices[indices.length - 1] + 1];
        for (int i : indices) {
            slots[i] = pins[i];
        }
        return new NamedPinTable(slots, indices);
    }

    /**
     * Smallest power of two that is at least n, and 1 for n of 0 or 1; for example 5 gives 8.
     */
    private static int nextPow2(int n) {
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }

    private static int[][] buildBuckets(Platform2[] pins, int[] indices) {
        final int count = indices.length;
        if (count == 0) {
            return EMPTY_INT_ARRAYS;
        }
        // Bucket count: next power of two of 1.25 * count
        int bucketCount = nextPow2((count * 5) >> 2);
        int mask = bucketCount - 1;

        // Pass 1: count occupants per bucket
        int[] sizes = new int[bucketCount];
        for (int i : indices) {
            String name = pins[i].getName();
            // Pins without a name are not indexed, so indexOfKey never finds them.
            if (name == null) continue;
            sizes[name.hashCode() & mask]++;
        }

        // Pass 2: allocate exact-fit arrays
        int[][] buckets = new int[bucketCount][];
        for (int b = 0; b < bucketCount; b++) {
            if (sizes[b] == 0) {
                buckets[b] = EMPTY_INTS;
            } else {
                buckets[b] = new int[sizes[b]];
                sizes[b] = 0; // repurpose sizes[] as a write cursor
            }
        }

        // Pass 3: fill
        for (int i : indices) {
            String name = pins[i].getName();
            // Must skip exactly the pins pass 1 skipped, or a bucket's write cursor would run past
            // its exact-fit length.
            if (name == null) continue;
            int b = name.hashCode() & mask;
            // indices is ascending, so slots inside a bucket stay ascending and indexOfKey finds
            // the lowest slot among pins with equal names.
            buckets[b][sizes[b]++] = i;
        }

        return buckets;
    }

    /**
     * Uses the same mask as buildBuckets; a table without buckets yields EMPTY_INTS, so the
     * caller's loop runs zero times.
     */
    private int[] bucketFor(String name) {
        int bucketCount = buckets.length;
        if (bucketCount == 0) {
            return EMPTY_INTS;
        }
        return buckets[name.hashCode() & (bucketCount - 1)];
    }

    /**
     * One pass sizes the result exactly and a second fills it; a null array or no non-null entry
     * returns EMPTY_INTS early, which also keeps the second loop off a null array.
     */
    private static int[] nonNullIndices(Platform2[] pins, int limit) {
        int count = 0;

        if (pins != null) {
            for (int i = 0; i < limit; i++) {
                if (pins[i] != null) {
                    count++;
                }
            }
        }
        if (count == 0) {
            return EMPTY_INTS;
        }
        int[] indices = new int[count];
        for (int i = 0, j = 0; i < limit; i++) {
            if (pins[i] != null) {
                indices[j++] = i;
            }
        }
        return indices;
    }

    /**
     * Visits slots in ascending order and skips pins whose name is null.
     */
    public void forEachNamed(PinVisitor visitor) {
        for (int i : indices) {
            Platform2 pin = pins[i];

            if (pin.getName()!=null) {
                visitor.visit(pin, i);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || NamedPinTable.class != o.getClass()) { return false; }
        NamedPinTable that = (NamedPinTable) o;

        // Compares slots only up to the last occupied one, so trailing null slots left behind by
        // withPin do not make equal tables differ.
        return Arrays.equals(indices, that.indices) &&
               Comparisons.equalPrefix(pins, that.pins, lastIndex() + 1);
    }

    /**
     * An index out of range, negative included, gives null instead of throwing.
     */
    public Platform2 getPin(int index) {
        return index >= 0 && index < pins.length ? pins[index] : null;
    }

    public int size() {
        return indices.length;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Same element hash as Arrays.hashCode, but limited to slots up to lastIndex to match
        // equals.
        for (int i = 0, n = lastIndex() + 1; i < n; i++) {
            Platform2 element = pins[i];
            result = 31 * result + (element == null ? 0 : element.hashCode());
        }
        return result;
    }

    public int lastIndex() {
        // -1 for an empty table, so lastIndex() + 1 is 0 and the loops in equals and hashCode do
        // nothing.
        return indices.length > 0 ? indices[indices.length - 1] : -1;
    }

    public int firstIndex() {
        return indices.length > 0 ? indices[0] : -1;
    }

    /**
     * Exact-name lookup through a single hash bucket; gives the lowest slot with that name, or -1.
     */
    public int indexOfKey(String id) {
        if(id == null) return -1;
        for (int i : bucketFor(id)) {
            if (id.equals(pins[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the first entry with the given id.<br>
     * If no entries are found, finds the first entry with the given id as prefix.<br>
     * and returns it's index.
     *
     * @param id lookup key
     * @return index of the first match, -1 if not matches are found.
     */
    public int indexOfPrefix(String id) {
        if (id == null) return -1;
        // An exact match wins wherever it sits, otherwise the first prefixed slot is kept: names
        // ["A1", "A"] with id "A" give slot 1.
        int prefixed = -1;
        for (int i: indices) {
            String name = pins[i].getName();
            if (name==null) {
                continue;
            }
            if (name.equals(id)) {
                return i;
            }
            if (prefixed < 0 && name.startsWith(id)) {
                prefixed = i;
            }
        }
        return prefixed;
    }

    public boolean isEmpty() {
        return indices.length==0;
    }

    public NamedPinTable withPin(int index, Platform2 pin) {
        // index must not be negative when pin is non-null, since the store into the copied array
        // would then throw.
        Platform2 oldValue = getPin(index);

        // An equal pin already in the slot leaves nothing to change, so this table is returned.
        if (Comparisons.equalObjects(oldValue, pin)) return this;

        // copyPins grows the array to index + 1 when needed, so a pin can be placed past the
        // current end.
        Platform2[] pins = copyPins(this.pins, index + 1);
        pins[index] = pin;

        int[] indices;

        // A null/non-null switch changes which slots are occupied, so indices is recomputed;
        // swapping one pin for another keeps it, while the constructor rebuilds buckets in both
        // cases because names may differ.
        if(pin==null || oldValue==null) {
            indices = nonNullIndices(pins, pins.length);
        }
        else {
            indices = this.indices;
        }
        return new NamedPinTable(pins, indices);
    }

    /**
     * Copies into an array of length max(old, new), so the result is never shorter than the input.
     */
    private static Platform2[] copyPins(Platform2[] pins, int newSize) {
        int oldSize = pins.length;
        Platform2[] slots = new Platform2[Math.max(oldSize, newSize)];

        for (int i = 0; i < oldSize; i++) {
            slots[i] = pins[i];
        }
        return slots;
    }
}
