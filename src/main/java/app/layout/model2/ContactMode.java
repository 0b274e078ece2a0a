package app.layout.model2;

public enum ContactMode {

	NONE,

	SINGLE,

	DOUBLE,

	ALL;

	/**
	 * Determines whether this selection mode is {@link ContactMode#ALL}
	 */
	public boolean isAll() {
		return this == ALL;
	}

	/**
	 * Determines whether this selection mode is {@link ContactMode#NONE}
	 */
	public boolean isNone() {
		return this == NONE;
	}

	/**
	 * Determines whether this selection mode is neither {@link ContactMode#NONE} nor {@link ContactMode#ALL}
	 */
	public boolean isPartial() {
		// Any constant added later also counts as partial unless it is excluded here.
		return this != NONE && this != ALL;
	}

}
