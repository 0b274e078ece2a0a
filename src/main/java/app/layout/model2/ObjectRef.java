/*
 * Refers to an object through the ClearableHolder its getElements returns, plus an id from
 * IdentifiedElement. The target is read from the holder on every call, so getTarget can return
 * null after construction.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;

public abstract class ObjectRef<T extends SortableObject> extends IdentifiedElement {
    private final ClearableHolder<T> ref;

    protected ObjectRef(T object, int id) {
        super(id);
        // A null object leaves ref null. getTarget then returns null, and isRefDangling reports
        // false.
        this.ref = object != null ? (ClearableHolder<T>) (ClearableHolder) object.getElements() : null;
    }

    @Override
    public boolean isOpen() {
        return isRefDangling();
    }

    protected final boolean isSameRef(ObjectRef<?> other) {
        // Equal only when the ids match and both holders are equal; two null holders count as
        // equal.
        return sameId(other) && Comparisons.equalObjects(ref, other.ref);
    }

    public abstract VehicleKind getPath();

    public final T getTarget() {
        return ref != null ? ref.get() : null;
    }

    public final boolean isRefDangling() {
        // Dangling means a holder exists but currently yields null. A reference built from null is
        // never dangling.
        return ref != null && ref.get() == null;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (ref != null ? ref.hashCode() : 0);
    }
}
