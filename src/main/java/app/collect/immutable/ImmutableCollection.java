/*
 * Base for read-only collections: each mutating Collection method, plus the List-style indexed
 * add, addAll, remove and set, throws UnsupportedOperationException through rejectModification.
 * The return statements after that call never run, but the methods need them to compile.
 */
package app.collect.immutable;

import java.util.Collection;
import java.util.function.Predicate;

public abstract class ImmutableCollection<T> implements PredicateCollection<T> {
    public final void add(final int i, final T element) {
        rejectModification();
    }

    @Override
    public final boolean add(final T element) {
        rejectModification();
        return false;
    }

    public final boolean addAll(final int i, final Collection<? extends T> collection) {
        rejectModification();
        return false;
    }

    @Override
    public final boolean addAll(final Collection<? extends T> collection) {
        rejectModification();
        return false;
    }

    @Override
    public final void clear() {
        rejectModification();
    }

    protected final void rejectModification() {
        throw new UnsupportedOperationException("Immutable collection");
    }

    @Override
    public boolean anyMatch(final Predicate<? super T> predicate) {
        // Delegates to ElementChecks, passing this collection and the predicate.
        return ElementChecks.containsMatch(this, predicate);
    }

    public final T remove(final int i) {
        rejectModification();
        return null;
    }

    @Override
    public boolean remove(final Object obj) {
        rejectModification();
        return false;
    }

    @Override
    public final boolean removeAll(final Collection<?> collection) {
        rejectModification();
        return false;
    }

    @Override
    public final boolean retainAll(final Collection<?> collection) {
        rejectModification();
        return false;
    }

    public final T set(final int i, final T obj) {
        rejectModification();
        return null;
    }
}
