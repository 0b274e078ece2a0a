package app.layout.model2;

/**
 * Represents the current and expected state of an item.
 */
public final class ContentState {
	
	public static final ContentState ALL = new ContentState(EventBus.ALL, EventBus.ALL);

	public static final ContentState OFF = new ContentState(EventBus.OFF, EventBus.OFF);

	/**
	 * The state a display starts in: off.
	 */
	public static final ContentState DEFAULT = OFF;

	private final EventBus current;
	private final EventBus expected;
	
	/**
	 * Private, so every instance goes through of, which hands out the shared constants.
	 */
	private ContentState(EventBus current, EventBus expected) {
		this.current = current;
		this.expected = expected;
	}
	
	/**
	 * Returns an instance of the content state for the given arguments.
	 */
	public static ContentState of(EventBus current, EventBus expected) {
		// Returns the shared ALL and OFF instances for those pairs, so isAll and isOff, which test
		// identity, hold for any equal state.
		return current == ALL.current && expected == ALL.expected ? ALL : 
			current == OFF.current && expected == OFF.expected ? OFF :
				new ContentState(current, expected);
	}
	
	/**
	 * Returns the current state of the item.
	 */
	public EventBus getCurrent() {
		return current;
	}
	
	/**
	 * Returns the expected state of the item.
	 */
	public EventBus getExpected() {
		return expected;
	}
	
	/**
	 * Determines whether this state denotes the state {@link #ALL}
	 */
	public boolean isAll() {
		return this == ALL;
	}
	
	/**
	 * Returns whether neither the current nor the expected state is inactive.
	 */
	public boolean isChanged() {
		// False as soon as either side is inactive.
		return !current.isInactive() && !expected.isInactive();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares the EventBus values by identity, consistent with the identity checks in of.
		return this == obj || obj != null && ContentState.class == obj.getClass() && current == ((ContentState) obj).current && expected == ((ContentState) obj).expected;
	}
	
	/**
	 * Determines whether this state denotes the state {@link #OFF}
	 */
	public boolean isOff() {
		return this == OFF;
	}
	
	@Override
	public int hashCode() {
		// Weights current and expected differently, so swapping them changes the hash.
		return (current.hashCode() + 31) * 31 + expected.hashCode();
	}
	
	@Override
	public String toString() {
		return "Content current=" + current + ", expected=" + expected;
	}

}
