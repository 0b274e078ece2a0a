/*
 * Lets a source add its elements to a collection and report how many it has.
 */
package app.layout.model2;

import java.util.Collection;

public interface Collectable<T> {

    void collectInto(Collection<? super T> elements);

    int count();

}
