/*
 * Creates AtomicReference instances that hold either null or a given value, typed as its supertype
 * T.
 */
package app.collect.immutable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Factory methods for {@link AtomicReference}.
 *
 */
public final class AtomicReferences {
    @SuppressWarnings("unchecked")
    public static <T> AtomicReference<T> newEmptyReference() {
        return new AtomicReference<T>();
    }

    public static <T, V extends T> AtomicReference<T> newReference(V target) {
        return new AtomicReference<T>(target);
    }
}
