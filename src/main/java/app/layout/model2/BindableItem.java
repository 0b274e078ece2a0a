/*
 * Base class for object references that can be bound to a track section and that carry a TrackSide
 * kind. The binding is reached through the holder it exposes, not through a direct reference.
 * `isEnabled` and `getBinding` both read through that holder, so clearing the holder later
 * disables the item and makes the binding read as null.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;

public abstract class BindableItem<T extends SortableObject, G extends TrackSection> extends TrackObjectRef<T> {
    
    private final ClearableHolder<G> binding;
    private final TrackSide kind;

    protected BindableItem(T value, G binding, TrackSide kind) {
        super(value);
        // The holder from getElements() is stored, not the binding itself. A null binding leaves no
        // holder at all.
        this.binding = (binding != null) ? (ClearableHolder<G>) (ClearableHolder) binding.getElements() : null;
        this.kind = kind;
    }
    
    @Override
    public final boolean isEnabled() {
        // True only while a holder exists and still holds a value. If the holder is cleared after
        // construction, the result turns false.
        return (binding != null) && (binding.get() != null);
    }
    
    protected final boolean sameAs(BindableItem<?, ?> item) {
        // Two items match when they have the same target, the same holder and the same kind. The
        // holders are compared, not the bindings they currently hold.
        return sameTarget(item) && Comparisons.equalObjects(binding, item.binding) && (kind == item.kind);
    }

    public final G getBinding() {
        return (binding != null) ? binding.get() : null;
    }

    public final TrackSide getKind2() {
        return kind;
    }

    @Override
    public int hashCode() {
        // An absent holder contributes 0 to the hash. The kind must be non-null, or this call
        // throws.
        return (31*(31*super.hashCode() + ((binding != null) ? binding.hashCode() : 0))) + kind.hashCode();
    }
}
