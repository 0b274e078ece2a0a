package app.elvabex;

/** GBM16 commands. */
public enum Command {
	/**
	 * A false second argument marks commands that are sent with 0x4000 and never wait for an
	 * acknowledgement.
	 */
	DEBUG(0x0, false),
	IDENTIFY(0x1),
	REQ_UPDATE(0x2, false),
	UPDATE_FILE(0x3),
	UPDATE_BLOCK(0x4),
	UPDATE_DONE(0x5),

	SERIALIZE(0x6, false),

	CONF_SET(0xC),
	CONF_GET(0xD),

	VISUAL_IDY_SET(0xE),
	VISUAL_IDY_GET(0xF),

	FAST_STAT_GET(0x10),
	FAST_STAT_NFC(0x11),
	SLOW_STAT_GET(0x12),
	SLOW_STAT_NFC(0x13),
	OUTPUT_SET(0x14),
	/**
	 * UNKNOWN has a negative code, so isKnown keeps it out of the table fill loop.
	 */
	UNKNOWN(-1);

	// Size of the command lookup table.
	private static final int COMMAND_COUNT = 0x20;
	
	private static final Command[] commandTable;

	static {
		// Slots are indexed by code & 0x1F, so known codes must be distinct below 0x20 or a later
		// constant overwrites an earlier one. Slots left empty map to UNKNOWN.
		commandTable = new Command[COMMAND_COUNT];
		for (Command command : values())
			if (command.isKnown())
				commandTable[command.code & COMMAND_COUNT - 1] = command;
		for (int i = 0; i < commandTable.length; i++)
			if (commandTable[i] == null)
				commandTable[i] = UNKNOWN;
	}
	
	Command(int code) {
		this(code, true);
	}

	Command(int code, boolean hasResponse) {
		this.code = code;
	
		this.hasResponse = hasResponse;
		
	}

	private final int code;

	private final boolean hasResponse;
	
	/**
	 * Obtains a command instance by code.
	 * 
	 * @param code the desired command code
	 * @return a command corresponding to {@code code}
	 */
	public static Command fromCode(int code) {
		// Codes outside 0..31 and codes without a constant both give UNKNOWN, never null.
		return code < 0 || code > 31 ? UNKNOWN : commandTable[code & COMMAND_COUNT - 1];
	}

	/**
	 * Obtains the command id.
	 * 
	 * @return command code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Check if a reply packet is expected.
	 * 
	 * @return true if a reply packet is expected
	 */
	public boolean hasResponse() {
		return hasResponse;
	}
	
	/**
	 * Check if the command code is valid.
	 * 
	 * @return true if the code is not negative
	 */
	public boolean isKnown() {
		return code >= 0;
	}


}
