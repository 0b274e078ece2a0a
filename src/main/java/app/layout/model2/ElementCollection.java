/*
 * Contract for an iterable group of SortableObject elements that can be looked up by name or by
 * Address3 and copied out as immutable snapshots or selections.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;

import java.util.Collection;

public interface ElementCollection<T extends SortableObject> extends Iterable<T> {

    ImmutableList<T> getSnapshot();
    
    boolean containsElement(T object);

    boolean requestAdd(T element);

    int size();

    void clear();

    boolean hasName(String string);

    T findByName(String string);

    ImmutableSet<T> findAll(Address3 lc);

    ImmutableList<T> selectAll(Collection<T> collection);

}
