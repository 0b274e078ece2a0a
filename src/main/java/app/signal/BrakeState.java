package app.signal;

public enum BrakeState {
	NONE, ENTRY, BRAKE, STOP, HALT;

	public boolean isStop() {
		return this == STOP;
	}

	/**
	 * Compares declaration order, so reordering the constants changes the result. For example,
	 * BRAKE.isAfter(ENTRY) is true and NONE is after nothing.
	 */
	public boolean isAfter(BrakeState state) {
		return ordinal() > state.ordinal();
	}

	public boolean isStopOrHalt() {
		return this == STOP || this == HALT;
	}

	public boolean isEntry() {
		return this == ENTRY;
	}

	public boolean isNone() {
		return this == NONE;
	}

}
