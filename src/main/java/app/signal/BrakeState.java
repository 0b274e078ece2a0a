package app.signal;

public enum BrakeState {
	NONE, ENTRY, BRAKE, STOP, HALT;

	public boolean isStop() {
		return this == STOP;
	}

	/**
	 * Compares declaration order, so reordering the constants changes the result. For example,
	 * BRAKE.follows(ENTRY) is true and NONE follows nothing.
	 */
	public boolean follows(BrakeState state) {
		return ordinal() > state.ordinal();
	}

	public boolean isTerminal() {
		return this == STOP || this == HALT;
	}

	public boolean isEntry() {
		return this == ENTRY;
	}

	public boolean isNone() {
		return this == NONE;
	}

}
