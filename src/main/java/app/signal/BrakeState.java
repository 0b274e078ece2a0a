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

	/**
	 * The states at which a moving train acts: on entering the block and at the brake point it
	 * asks for its route ahead and slows for the next block.
	 */
	public boolean isAction() {
		return this == ENTRY || this == BRAKE;
	}

	/**
	 * The train has come to hold past its stop point.
	 */
	public boolean isHold() {
		return this == HALT;
	}

}
