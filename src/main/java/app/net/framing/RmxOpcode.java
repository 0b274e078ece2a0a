/*
 * Names the RMX opcodes found in byte 0 of each message and maps raw byte values back to them.
 */
package app.net.framing;

public enum RmxOpcode
{
	ACK              (0x00),
	NACK             (0x01),
	CONTROL          (0x03),
	STATUS           (0x04), // Status response
	WRITE            (0x05),
	READ             (0x06),
	DIRECT           (0x07), // Send direct DCC packet
	LOC_DATABASE     (0x08),
	MULTIPLEX_CHANNEL(0x20),
	LOC_SPEED        (0x24), // Change speed
	LOC_FUNCTIONS    (0x28), // Change function
	PROGRAM          (0xC0),

	UNKNOWN          (-1);

	private final int code;

	RmxOpcode(int value)
	{
		code = value;
	}

	/**
	 * Indexed by the byte value. Codes with no constant stay null and, like values outside 0 to
	 * 255, come back as UNKNOWN, whose -1 code is never used as an index.
	 */
	private final static RmxOpcode[] BY_CODE = new RmxOpcode[256];

	public static final RmxOpcode fromCode(int code)
	{
		return code >= 0 && code < BY_CODE.length && BY_CODE[code] != null ? BY_CODE[code] : UNKNOWN;
	}

	static
	{
		for(RmxOpcode op : values()) if(op.isKnown()) BY_CODE[op.code] = op;
	}

	public int getCode()
	{
		return code;
	}

	// __________________________________________________________________________

	public boolean isKnown()
	{
		return this != UNKNOWN;
	}
}
