/*
 * Holds six group states, each with a fixed int code and a translated display text; fromValue maps
 * a code back to its constant through a shared table built from values().
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum GroupState implements ValueLookup<GroupState> {
	RELEASE(0),

	RESERVE(1),

	ENTER(2),

	WAIT(3),

	READY(4),

	LEAVE(5),

	;

	private static final EnumValueMap<GroupState> LOOKUP=EnumValueMap.of(values());

	private final int value;
	private final String text;

	private GroupState(int value) {
		this.value=value;
		// The message key comes from the lower-cased name, so RESERVE looks up
		// "group.state.reserve".
		this.text=Messages.translate("group.state."+name().toLowerCase());
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public GroupState fromValue(int value) {
		// An unknown code falls back to the receiver itself.
		return LOOKUP.getOr(value,this);
	}

	@Override
	public String toString() {
		return text;
	}

}
