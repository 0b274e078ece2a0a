/*
 * Factories for empty hash-based sets. The sized variants pick an initial capacity so that the
 * expected number of elements fits under the 0.75 load factor.
 */
package app.collect.immutable;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sets {

    public static <T> Set<T> newLinkedHashSet() {
        return new LinkedHashSet<>();
    }

    public static <T> Set<T> newLinkedHashSetWithExpectedSize(int expect) {
        int cap = capacityForSize(expect);
        return new LinkedHashSet<>(cap, 0.75f);
    }

    public static <T> Set<T> newHashSet() {
        return new HashSet<>();
    }

    public static <T> Set<T> newHashSetWithExpectedSize(int expect) {
        int cap = capacityForSize(expect);
        return new HashSet<>(cap, 0.75f);
    }

    private static final int capacityForSize(int size) {
        // Divides by the load factor and rounds to the nearest int, so an expected size of 12
        // gives a capacity of 16.
        return Math.round((float) size / 0.75f);
    }
}
