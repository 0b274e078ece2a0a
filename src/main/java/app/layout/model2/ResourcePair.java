/*
 * Extends an object reference with an optional second resource and a route phase, and compares
 * both together with the base reference. The second resource is stored as the holder returned by
 * its getElements, so getSecondary returns whatever that holder contains at the time of the call.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;

public abstract class ResourcePair<T extends SortableObject, R extends SortableObject> extends ObjectRef<T> {

    private final ClearableHolder<R> secondary;

    private final RoutePhase holder;

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ResourcePair(T owner, R secondary, RoutePhase holder, int number) {
        super(owner, number);
        // A null secondary leaves the holder null, and getSecondary then returns null.
        this.secondary = (secondary != null ? (ClearableHolder<R>) (ClearableHolder) secondary.getElements() : null);
        this.holder = holder;
    }

    @Override public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (secondary != null ? secondary.hashCode() : 0);
        return 31 * result + holder.hashCode();
    }

    protected boolean isPairEqual(ResourcePair<?, ?> that) {
        // The phase is compared by identity, while the holders are compared through
        // Comparisons.equalObjects.
        return isSameRef(that) && Comparisons.equalObjects(this.secondary, that.secondary) && (this.holder == that.holder);
    }

    public final RoutePhase getHolder() {
        return holder;
    }

    public final R getSecondary() {
        return (secondary != null ? secondary.get() : null);
    }

}
