/*
 * A Comparable over its own type that also exposes a SortableObject through getPriorityType.
 */
package app.diagram.view;

import app.layout.model2.SortableObject;

public interface Prioritized extends Comparable<Prioritized> {

    public abstract SortableObject getPriorityType();
}
