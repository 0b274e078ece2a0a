package app.board.item;

import app.collect.immutable.NamedValue;

/**
 * Kinds of pending board updates that ItemTracker collects. No update kind is raised yet, so the
 * tracker's pending set stays empty.
 */
public enum UpdateFlag implements NamedValue<UpdateFlag> {
	;

	@Override
	public int getValue() {
		return ordinal();
	}

	@Override
	public UpdateFlag fromValue(int value) {
		return values()[value];
	}
}
