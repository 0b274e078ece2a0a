package app.collect.immutable;

import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Shared iterators over no elements, for empty collections.
 */
public final class EmptyIterators {

    private EmptyIterators() {
        // empty
    }

    public static <T> Iterator<T> empty() {
        return Collections.emptyIterator();
    }

    public static <T> ListIterator<T> emptyListIterator() {
        return Collections.emptyListIterator();
    }
}
