/*
 * Maps result codes from the command station to error kinds with descriptions; isNone picks out
 * the success value.
 */
package app.loco;

public enum XpressNetError {
	INTF_PC(0x01, "Error occured between interface and the PC"),
	INTF_CS(0x02, "Error occured between interface and the command station"),
	COMMUNICATIONS(0x03, "Unknown communication error"),
	NONE(0x04, "Command has been sent to command station"),

	NO_SLOT(0x05, "Command station no longer providing a timeslot"),
	OVERLFOW(0x06, "Buffer overflow"),
	RECOVERED(0x07, "Command station again providing a timeslot"),

	OFFLINE(0x08, "Currently it is not possible to send requests"),
	PARAMETER(0x09, "Error in request parameters"),
	MESSAGE(0x0a, "Error within message"),

	UNKNOWN(-1, "Unkown error");

	/**
	 * Lookup table for codes 0..15. The static block stores the defined codes 1..10, skipping
	 * UNKNOWN because its code is -1, then sets every empty slot, including 0 and 11..15, to
	 * UNKNOWN. fromCode returns UNKNOWN for anything outside 0..15, for example 0x20.
	 */
	private static final XpressNetError[] CODES = new XpressNetError[0x10];

	static {
		for (final XpressNetError c : XpressNetError.values()) {
			if (c.isValidCode()) {
				CODES[c.code] = c;
			}
		}
		for (int i = 0; i < CODES.length; ++i) {
			final XpressNetError c = CODES[i];
			if (c != null) {
				continue;
			}
			CODES[i] = UNKNOWN;
		}
	}

	public static XpressNetError fromCode(final int code) {
		if (code < 0 || code >= CODES.length) {
			return UNKNOWN;
		}
		return CODES[code];
	}

	private final int code;
	private final String description;

	private XpressNetError(final int code, final String description) {
		this.code = code;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "(" + this.code + ") : " + this.description;
	}

	public boolean isValidCode() {
		return code >= 0;
	}

	public boolean isNone() {
		return (this == NONE);
	}

}
