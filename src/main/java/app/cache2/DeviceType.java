/*
 * Maps the device-type byte of the version info reply to a known module; UNKNOWN with -1 is the
 * fallback entry.
 */
package app.cache2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * Device type in the version info response.
 */
public enum DeviceType implements ValueLookup<DeviceType> {
	MANAGER  (3, "μCon-Manager"),
	S88MASTER(6, "μCon-S88-Master"),
	UNKNOWN (-1, "???");
	
	private static final EnumValueMap<DeviceType> lookup; 
	
	static {
		lookup = EnumValueMap.of(values());
	}

	private final int    code;
	private final String label;

	private DeviceType(int code, String label) {
		this.code  = code;
		this.label = label;
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public DeviceType fromValue(int code) {
		// An unknown code returns the receiver itself, so MANAGER.fromValue(9) gives MANAGER and
		// UNKNOWN.fromValue(9) gives UNKNOWN.
		return lookup.getOr(code, this);
	}

	@Override
	public String toString() {
		return label;
	}
}
