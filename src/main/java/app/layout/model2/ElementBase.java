/*
 * Reference-based element base whose final equals needs the exact same class and the same
 * reference according to isSameRef.
 */
package app.layout.model2;

public abstract class ElementBase<T extends TrackSection> extends ObjectRef<T> {

	protected ElementBase(T item, int sideCode) {
		super(item, sideCode);
	}

	@Override
	public final boolean equals(Object o) {
		return this == o ||
						o != null && getClass() == o.getClass() && super.isSameRef((ElementBase<?>) o);
	}
}
