/*
 * Lists route activity states, each with a stored integer code and a translated label. isActive
 * holds for both ACTIVE and FINISHING.
 */
package app.pathing;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum RouteState implements ValueLookup<RouteState> {
	NONE(0, Messages.translate("route.state.none")),
	ACTIVE(1, Messages.translate("route.state.active")),
	FINISHING(2, Messages.translate("route.state.finishing"));
	
	private final int value;
	
	private final String label;
	
	private RouteState(int value, String label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Any code other than 1 or 2 maps to NONE; for example, 7 gives NONE.
	 */
	public static RouteState fromValue15(int value) {
		if (value == ACTIVE.value) {
			return ACTIVE;
		} else if (value == FINISHING.value) {
			return FINISHING;
		} else {
			return NONE;
		}
	}

	@Override
	public int getValue() {
		return this.value;
	}

	public boolean isActive() {
		return this != NONE;
	}

	@Override
	public String toString() {
		return label;
	}

	public boolean isFinishing() {
		return this == FINISHING;
	}

	/**
	 * The instance form ignores its receiver and defers to the static lookup.
	 */
	@Override
	public RouteState fromValue(int value) {
		return RouteState.fromValue15(value);
	}
}
