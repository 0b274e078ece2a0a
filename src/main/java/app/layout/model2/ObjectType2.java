/*
 * Codes for object kinds, with a reverse lookup; fromValue maps any code that has no constant,
 * such as 5, to UNKNOWN.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum ObjectType2 implements ValueLookup<ObjectType2> {
	TRACK(1), 
	PROGRAM(2), 
	TRACK_PROGRAM(3),
	BOOSTER(10), 
	FEEDBACK(20), 
	INPUT(21),
	POSITION(22), 
	ACCESSORY(30), 
	SWITCH(31),
	HUB(40), 
	UNKNOWN(0);
	
	private static final EnumValueMap<ObjectType2> LOOKUP = EnumValueMap.of(values());
	private final int value;
	
	private ObjectType2(final int value) {
		this.value = value;
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	/*
	 * Values from 20 up to 39 get the 0x80 flag, all others none
	 */
	public int getFlagBits() {
		// The value itself stays in the low bits: FEEDBACK 20 gives 148 and SWITCH 31 gives 159,
		// while HUB 40 and BOOSTER 10 give 0.
		return value >= 20 && value < 40 ? value | 128 : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectType2 fromValue(final int value) {
		return LOOKUP.getOr(value, UNKNOWN);
	}
}
