/*
 * Immutable pairing of a Platform2 with a FunctionState and an index, compared and hashed on all
 * three. of takes the index from the platform's getNumber(), while ofIndexed lets the caller
 * supply another one. Two steps for the same platform and state are therefore unequal when their
 * indexes differ.
 */
package app.layout.model2;

public final class TrackStep {

	private final Platform2 element;
	private final FunctionState direction;
	private final int index;

	private TrackStep(final Platform2 element, final FunctionState direction, final int index) {
		this.element = element;
		this.direction = direction;
		this.index = index;
	}
	
	public static TrackStep of(final Platform2 entry, final FunctionState direction) {
		return ofIndexed(entry, direction, entry.getNumber());
	}
	
	public static TrackStep ofIndexed(final Platform2 entry, final FunctionState direction, final int index) {
		return new TrackStep(entry, direction, index);
	}
	
	public boolean sameAs(final TrackStep other) {
		return element.equals(other.element) && direction.equals(other.direction) && index == other.index;
	}
	
	public int getIndex() {
		return index;
	}

	public Platform2 getElement() {
		return element;
	}

	public String getElementName() {
		return element.getName();
	}

	public FunctionState getDirection() {
		return direction;
	}

	public boolean isDirectional() {
		return direction.isPulse();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		return this == obj ? true : obj == null || TrackStep.class != obj.getClass() ? false : sameAs((TrackStep) obj);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + element.hashCode();
		result = prime * result + direction.hashCode();
		return prime * result + index;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Prints the platform name, an arrow, the constant's name(), then the index in
		// parentheses. element and direction must be non-null here, and in equality and hashing
		// too.
		return element.getName() + " -> " + direction.name() + " (" + index + ")";
	}
}
