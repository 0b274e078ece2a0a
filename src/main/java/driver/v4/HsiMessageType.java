package driver.v4;

public enum HsiMessageType {
	/** Text message ('t'). */
	TERMINAL('t'),

	/** Configuration of the number of feedback modules ('s'). */
	CONFIG('s'),

	/** Version as plain text ('v'). */
	VERSION('v'),

	/** Number of modules followed by their vectors ('m'). */
	MODULES('m'),

	/** Number of modules followed by their vectors ('i'). */
	INPUT('i'),

	/** A message type not in the specification. */
	UNKNOWN(' ');
	
	/** The characters representing the HSI message types. */
	private final char code;

	/**
	 * Creates the message enum.
	 * @param code the character representing the HSI message type
	 */
	private HsiMessageType(char code) {
		this.code = code;
	}

	/**
	 * Returns the message type for a given instruction byte. Upper case letters are supported.
	 * @param ch the instruction
	 * @return the enum type, or {@link #UNKNOWN}
	 */
	public final static HsiMessageType fromCode(int ch) {
		// Codes are lower case, so 'V' also maps to VERSION; a space maps to UNKNOWN, as that is
		// its code.
		char lcCode = Character.toLowerCase((char) ch);
		for(HsiMessageType type : HsiMessageType.values()) {
			if (type.getCode() == lcCode) {
				return type;
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * Returns the HSI message type for this message enum.
	 * @return the code of this instruction.
	 */
	public char getCode() {
		return code;
	}

	/**
	 * Checks if this type is known.
	 * @return <code>false</code> if this type is not known in the HSI specification.
	 */
	public boolean isKnown() {
		// Only UNKNOWN counts as not known; sendAndWait waits for a reply only for known types.
		return this != UNKNOWN;
	}

	/**
	 * A reply is recognized by its type byte alone, so any message of the same type matches.
	 */
	public boolean matches(HsiMessage reply) {
		return this == reply.getType();
	}
	
}
