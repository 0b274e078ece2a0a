/*
 * Pairs an element with a state; two pairs are equal only when both parts are the same objects and
 * the runtime classes match.
 */
package app.layout.model2;

public class ElementStatePair<A extends Block, S extends ObjectType> {

	private final A element;

	private final S state;

	public ElementStatePair(A item, S newState) {
		this.element = item;
		this.state = newState;
	}

	public final A getElement() {
		return element;
	}

	public final S getState() {
		return state;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ElementStatePair<?, ?> pair = (ElementStatePair<?, ?>) o;
		return (element == pair.element) && (state == pair.state);
	}

	@Override
	public final int hashCode() {
		// Both parts must be non-null here and in toString, which reads the element's name.
		return element.hashCode() ^ state.hashCode();
	}

	public final String toString() {
		return element.getName() + " -> " + state;
	}
}
