/*
 * Represents an immutable set of NamedValue constants as a 32-bit mask, with one bit per constant
 * derived from its getValue(). Membership, with, without, intersect and the superset check work on
 * the mask alone; each change returns a new instance, or this when the mask would not change.
 * Iteration, size and array conversion go through a lazily built ImmutableSet of the type's enum
 * constants whose bits are set. That set is cached per instance along with the constant array, and
 * derived instances reuse the array.
 */
package app.collect.immutable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class BitEnumSet<E extends NamedValue<E>> extends ImmutableCollection<E> implements Set<E> {

    //region Factory

    public static <T extends NamedValue<T>> BitEnumSet<T> create(final int mask, Class<T> type) {
        return new BitEnumSet<T>(mask, type);
    }

    public static int bitOf(NamedValue<?> item)
    {
        int v = item.getValue();
        int bit;
        if (v < 0 && v > -32) {
            // Values from -31 to -1 use bits 1 to 31, so -3 maps to 1 << 29 and shares that bit
            // with value 29.
            bit = 1 << (v + 32);
        } else if (v >= 0 && v < 32) {
            bit = 1 << v;
        } else {
            // Any other value gets no bit, so such an item is never reported as contained, and
            // with or without leave the set unchanged.
            bit = 0;
        }
        return bit;
    }

    public static <T extends NamedValue<T>> BitEnumSet<T> allOf(Class<T> type) {
        // The mask covers every constant of the type; getEnumConstants returns null for a non-enum
        // class, which maskOfArray treats as an empty mask.
        return BitEnumSet.create(maskOfArray(type.getEnumConstants()), type);
    }

    public static <T extends NamedValue<T>> BitEnumSet<T> noneOf(Class<T> type) {
        return BitEnumSet.create(0, type);
    }

    public static <T extends NamedValue<T>> BitEnumSet<T> of(T item)
    {
        return BitEnumSet.create(bitOf(item), typeOf(item));
    }

    public static <T extends NamedValue<T>> BitEnumSet<T> ofPair(T itemA, T itemB)
    {
        int mask = bitOf(itemA) | bitOf(itemB);
        // The element type comes from the first item's runtime class.
        return BitEnumSet.create(mask, typeOf(itemA));
    }

    @SafeVarargs
    public static <T extends NamedValue<T>> BitEnumSet<T> ofVarargs(T firstItem, T... items) {
        return BitEnumSet.create(bitOf(firstItem)|maskOfArray(items), typeOf(firstItem));
    }

    //endregion

    //region Constructor

    private BitEnumSet(final int mask, Class<E> type) {
        this.mask = mask;
        this.type = type;
    }

    private BitEnumSet(final int mask, BitEnumSet<E> source) {
        this.mask = mask;
        this.type = source.type;
        // Shares the source's constant array, so a derived set does not fetch it again.
        this.cachedValues = source.cachedValues;
    }

    //endregion

    //region Properties

    E[] getConstants()
    {
        if (cachedValues == null) {
            // this will lead to a method call
            this.cachedValues = type.getEnumConstants();
        }
        return cachedValues;
    }

    public int getMask() {
        return mask;
    }

    public final boolean containsBit(NamedValue<E> item)
    {
        return (bitOf(item) & mask) != 0;
    }

    public BitEnumSet<E> intersect(Set<E> other) {
        int result = mask & maskOfSet(other);
        // If the other set removes no bits, this instance is returned unchanged.
        return result == mask ? this : new BitEnumSet<E>(result, this);
    }

    public BitEnumSet<E> with(E item)
    {
        final int itemMask = bitOf(item);
        final int mask = this.mask;

        // An item that is already present, or one without a bit (itemMask 0), returns this.
        if ((mask & itemMask) == itemMask) {
            return this;
        } else {
            return new BitEnumSet<E>(mask | itemMask, this);
        }
    }

    public BitEnumSet<E> without(E item)
    {
        // Inverted so that the AND clears only the item's bit; an item without a bit gives all
        // ones, and the method returns this.
        final int itemMask = ~bitOf(item);
        final int mask = this.mask;

        if ((mask & itemMask) == mask) {
            return this;
        } else {
            return new BitEnumSet<E>(mask & itemMask, this);
        }
    }

    private static <T extends NamedValue<T>> Class<T> typeOf(T item)
    {
        return (Class<T>) item.getClass();
    }

    private static <V extends NamedValue<V>> int maskOfSet(Set<V> set)
    {
        int mask = 0;
        /*
         * if mask type matches exactly, just look up the value
         */
        if (set instanceof BitEnumSet) {
            // Another BitEnumSet contributes its mask directly, without iterating its elements.
            mask = ((BitEnumSet) set).mask;
        } else {
            // A null set counts as an empty mask.
            if (set != null) {
                for (V el : set)
                mask |= bitOf(el);
            }
        }

        return mask;
    }

    private static int maskOfArray(NamedValue<?>[] array) {
        int mask = 0;

        if (array != null) {
            for (var el : array) {
                mask |= bitOf(el);
            }
        }

        return mask;
    }

    private ImmutableSet<E> computeElements()
    {
        E[] values = getConstants();
        int total = 0;

        // find how many objects we will try to extract from values
        int first = -1;
        // The first pass counts matching constants and remembers the index of the first one, so
        // the result can be sized exactly.
        for (int i = 0, n = values.length; i < n; i++) {
            if (containsBit(values[i])) {
                if (first < 0) {
                    first = i;
                }
                total++;
            }
        }

        if (total == 0) {
            return ImmutableSet.empty();
        } else if (total == 1) {
            // Zero or one match returns the shared empty or singleton forms instead of building an
            // array.
            return ImmutableSet.singleton(values[first]);
        } else {
            Object[] array = new Object[total];
            array[0] = values[first];

            // second pass to fill in the values
            for (int i = first + 1, n = values.length, k = 1; i < n; i++) {
                E val = values[i];
                if (containsBit(val)) {
                    array[k++] = val;
                }
            }

            return new RegularImmutableSet<E>(array, total);
        }
    }

    private ImmutableSet<E> getElements() {
        // Built on first use; threads racing here all compute the same contents from the final
        // mask, and any of their results may be kept.
        if (this.cache == null) {
            this.cache = computeElements();
        }
        return this.cache;
    }


    //endregion

    //region ImmutableCollection

    @Override
    public void forEach(Consumer<? super E> action) {
        if (isEmpty()) {
            return ;
        }

        E[] values = getConstants();
        for (int i = 0, n = values.length; i < n; i++) {
            if (containsBit(values[i])) {
                action.accept(values[i]);
            }
        }
    }

    @Override
    public E findAnyMatch(Predicate<? super E> predicate) {
        if (isEmpty()) {
            return null;
        }

        for (E val : getConstants()) {
            if (containsBit(val) && predicate.test(val)) {
                return val;
            }
        }

        return null;
    }

    @Override
    public int countMatching(Predicate<? super E> predicate) {
        int count = 0;
        // Unlike forEach and findAnyMatch, there is no early return for an empty mask, so every
        // constant is tested against the mask.
        for (E val : getConstants()) {
            if (containsBit(val) && predicate.test(val)) {
                count++;
            }
        }
        return count;
    }

    //endregion

    //region Set

    @Override
    public boolean contains(Object el) {
        if (el instanceof NamedValue) {
            // Any NamedValue is tested by its bit alone, whatever its actual type.
            return containsBit((NamedValue<E>) el);
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object el : c) {
            if (!contains(el)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isEmpty() {
        return mask == 0;
    }

    @Override
    public int size() {
        // Counts constants of the type whose bits are set, not set bits, so a bit with no matching
        // constant is not counted.
        return getElements().size();
    }

    @Override
    public Iterator<E> iterator() {
        return getElements().iterator();
    }

    @Override
    public Object[] toArray() {
        return getElements().toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return getElements().toArray(array);
    }

    //endregion

    //region Extended

    public boolean isSupersetOf(BitEnumSet<E> other) {
        int mask = this.mask;
        // Holds when OR-ing in the other mask adds no bits, meaning every bit of other is already
        // set here.
        return ((mask | other.mask) == mask);
    }

    //endregion

    //region Object override

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BitEnumSet that = (BitEnumSet) o;
        // assume that both are of the same class
        return mask == that.mask;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the masks.
        return mask;
    }

    @Override
    public String toString() {
        return ByteCodec.binaryString(mask, 32, "Mask=");
    }

    //endregion

    //region Members

    private final int mask;
    private final Class<E> type;
    /**
     * Lazily computed element set; volatile, so a set built by one thread is seen complete by
     * others.
     */
    private volatile ImmutableSet<E> cache;
    /**
     * Constant array of the type, possibly shared with the set this one was derived from; marked
     * transient.
     */
    private transient volatile E[] cachedValues;

    //endregion
}
