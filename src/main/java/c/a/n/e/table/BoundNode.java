/*
 * Base for nodes tied to a model object. The constructor keeps the holder returned by the model's
 * getElements, and the element is read back through that holder. A null model leaves the node
 * detached, with a null element, name "-" and hash 0.
 */
package c.a.n.e.table;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;
import app.layout.model2.SortableObject;

public abstract class BoundNode<T extends SortableObject> extends ChildNode {

    private final ClearableHolder<T> element;

    protected BoundNode(final T model) {
        this.element = (model != null) ? (ClearableHolder<T>) (ClearableHolder<?>) model.getElements() : null;
    }

    protected final boolean sameElement(final BoundNode<?> other) {
        return Comparisons.equalObjects(element, other.element);
    }

    public final T getElement2() {
        return (element != null) ? element.get() : null;
    }

    protected final String getElementName() {
        final SortableObject model = getElement2();
        return (model != null) ? model.getName() : "-";
    }

    public final boolean isDetached() {
        return element == null;
    }

    @Override
    public int hashCode() {
        return (element != null) ? element.hashCode() : 0;
    }

    /**
     * Plain bound nodes are always kept when a sequence trims its ends; subclasses narrow this.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
