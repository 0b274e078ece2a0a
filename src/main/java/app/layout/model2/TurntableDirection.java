/*
 * Gives how a turntable connection treats a train's direction, each constant with an int code and
 * a translated text; NONE means nothing is connected.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum TurntableDirection implements ValueLookup<TurntableDirection> {
	/** Nothing is connected. */
	NONE(0,Messages.translate("turntable.connection.direction.none")),
	/** Keeps direction. */
	KEEP(1,Messages.translate("turntable.connection.direction.keep")),
	/** Turns direction. */
	TURN(2,Messages.translate("turntable.connection.direction.turn")),
	/**
	 * FORWARD and BACKWARD use codes 3 and 4 after the commented constants 0 to 2.
	 */
	FORWARD(3,Messages.translate("turntable.connection.direction.forward")),
	BACKWARD(4,Messages.translate("turntable.connection.direction.backward")),

	;

	private int value;
	private String text;

	private TurntableDirection(int value, String text) {
		this.value=value;
		this.text=text;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * This is true for all four constants except NONE.
	 */
	public boolean isConnected() {
		return this!=NONE;
	}

	@Override
	public TurntableDirection fromValue(int value) {
		// The connected constants are checked by hand in code order; 0 and any unknown code, such
		// as 7, fall through to NONE whatever the receiver, while fromValue(4) gives BACKWARD.
		if (KEEP.value==value) {
			return KEEP;
		}
		if (TURN.value==value) {
			return TURN;
		}
		if (FORWARD.value==value) {
			return FORWARD;
		}
		if (BACKWARD.value==value) {
			return BACKWARD;
		}
		return NONE;
	}

	@Override
	public String toString() {
		return text;
	}

}
