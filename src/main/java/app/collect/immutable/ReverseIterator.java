/*
 * Walks a list from its last element to its first, and passes each element through the subclass's
 * transform before returning it. remove deletes the element last returned through the underlying
 * ListIterator, so it works only on lists that allow removal.
 */
package app.collect.immutable;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ReverseIterator<T, C> implements Iterator<T> {

    private final ListIterator<C> listIterator;

    public ReverseIterator(List<C> l) {
        // Starting the cursor at size makes previous return the last element first.
        this.listIterator = l.listIterator(l.size());
    }

    @Override
    public final boolean hasNext() {
        return listIterator.hasPrevious();
    }

    @Override
    public final T next() {
        return this.transform(listIterator.previous());
    }

    protected abstract T transform(C item);

    @Override
    public final void remove() {
        listIterator.remove();
    }
}
