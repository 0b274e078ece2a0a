/*
 * Lists reasons a train's route was stopped, each with an int code and a translated message; NONE
 * means no problem, and fromValue maps codes back through a table built from values().
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum StopReason implements ValueLookup<StopReason> {
	/**
	 * NONE has an empty text, so callers showing getText() get an empty string when there is no
	 * problem.
	 */
	NONE(0,""),
	/** Unexpected block. */
	UNEXPECTED_BLOCK(1,Messages.translate("route.stop.train.block.unexpected")),
	/** Reservation lost. */
	RESERVATION_LOST(2,Messages.translate("route.stop.train.reservation.lost")),
	/** Train did not arrive. */
	NON_ARRIVAL(3,Messages.translate("route.stop.train.non.arrival")),

	;

	private static final EnumValueMap<StopReason> LOOKUP=EnumValueMap.of(values());

	private int value;
	private String text;

	private StopReason(int value, String text) {
		this.value=value;
		this.text=text;
	}

	@Override
	public int getValue() {
		return value;
	}

	public String getText() {
		return text;
	}

	/**
	 * Only NONE counts as no problem; every other reason returns true.
	 */
	public boolean isProblem() {
		return this!=NONE;
	}

	@Override
	public StopReason fromValue(int value) {
		// Unlike the receiver-based fallback in some other enums, an unknown code here always
		// yields NONE.
		return LOOKUP.getOr(value,NONE);
	}

}
