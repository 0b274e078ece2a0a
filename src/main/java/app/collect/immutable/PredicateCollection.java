package app.collect.immutable;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A refinement of Collection with Predicate-based methods.
 */
public interface PredicateCollection<E> extends Collection<E> {

    /**
     * Predicate-based queries: on an empty list, countMatching gives 0 and anyMatch gives
     * false.
     */
    int countMatching(Predicate<? super E> pred);

    boolean anyMatch(Predicate<? super E> pred);

    /**
     * Finds an element matching the supplied predicate.
     *
     * @param pred the predicate the elements are tested with
     * @return a matching element
     */
    E findAnyMatch(Predicate<? super E> pred);
}
