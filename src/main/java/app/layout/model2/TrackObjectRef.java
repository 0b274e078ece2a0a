package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;

/**
 * An action source that refers to an object of the layout model through the object's holder.
 */
public abstract class TrackObjectRef<T extends SortableObject> extends ActionSource {

	private final ClearableHolder<T> holder;

	@SuppressWarnings("unchecked")
	protected TrackObjectRef(T object) {
		// The reference keeps the object's holder rather than the object, so getTarget returns
		// whatever the holder currently holds. A null object leaves the holder null.
		this.holder = object != null ? (ClearableHolder<T>) (ClearableHolder<?>) object.getElements() : null;
	}

	protected final boolean sameTarget(TrackObjectRef<?> that) {
		return Comparisons.equalObjects(this.holder, that.holder);
	}

	public final T getTarget() {
		return holder != null ? holder.get() : null;
	}

	@Override
	public int hashCode() {
		return holder != null ? holder.hashCode() : 0;
	}

}
