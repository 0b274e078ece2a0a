/*
 * Wraps an immutable list of identified elements as a comparable, iterable value. The factory `of`
 * returns the shared EMPTY instance for any empty input, so empty lists are represented by one
 * object. Equality and `sameItems` compare the items with `contentEquals`, while `hashCode` uses
 * the list's own hash. Iteration, `forEach`, `size` and `isEmpty` all delegate to the wrapped
 * list.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

public final class ActionItemList implements Iterable<IdentifiedElement> {
    
    public static final ActionItemList EMPTY = new ActionItemList(ImmutableList.empty());
    
    private final ImmutableList<IdentifiedElement> items;

    private ActionItemList(ImmutableList<IdentifiedElement> items) {
        this.items = items;
    }
    
    /**
     * Any empty list is replaced by EMPTY, so a caller may receive the shared instance instead of
     * a new wrapper. A non-empty list is stored as passed in.
     */
    public static ActionItemList of(ImmutableList<IdentifiedElement> items) {
        if (items.isEmpty()) {
            return EMPTY;
        }
        return new ActionItemList(items);
    }
    
    @Override
    public boolean equals(Object obj) {
        var result = true;
        if (this != obj) {
            result = false;
            // The empty branch leaves result false for null and for any object whose class is not
            // exactly ActionItemList.
            if ((obj == null) || (ActionItemList.class != obj.getClass())) {
            } else {
                var itemList = (ActionItemList)obj;
                result = items.contentEquals(itemList.items);
            }
        }
        return result;
    }
    
    public ImmutableList<IdentifiedElement> getItems() {
        return items;
    }

    @Override
    public void forEach(Consumer<? super IdentifiedElement> action) {
        items.forEach(action);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    /**
     * Gives the same answer as equals for a non-null argument, but skips the identity and class
     * checks. The argument's items are read directly, so it must not be null.
     */
    public boolean sameItems(ActionItemList other) {
        return items.contentEquals(other.items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<IdentifiedElement> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        return "Action items: " + items;
    }
}
