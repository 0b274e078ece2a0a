/*
 * Maps RMX error codes, as carried in the first argument of a NACK, to named errors with readable
 * text.
 */
package app.net.framing;

public enum RmxError
{
	NONE         (0x00, ""),
	ILLEGAL      (0x01, "Unknown command"),
	NO_CHANNEL   (0x02, "No RMX channel"),
	NOT_AVAILABLE(0x03, "Loc number not in database"),
	INPUT        (0x04, "Input error"),
	MODE         (0x05, "Mode not 0x01"),
	RMX_OFF      (0x06, "RMX request command station off"),
	DB_FULL      (0x07, "Loc database full"),
	CONTROL      (0x08, "Control channel in use"),
	DIRECT       (0x09, "Message not accepted"),
	CHEKCSUM     (0x0F, "Incorrect checksum"),
	// Used to mark non defined codes
	UNKNOWN      (-1, "Unknown error");

	private final int    code;
	private final String message;

	public boolean isValid()
	{
		return code >= 0;
	}

	/**
	 * Indexed by code 0 to 15. The static block fills the gaps 0x0A to 0x0E with UNKNOWN, so
	 * fromCode never returns null. Example: fromCode(8) gives CONTROL, while fromCode(12) or
	 * fromCode(300) gives UNKNOWN.
	 */
	private final static RmxError[] BY_CODE = new RmxError[16];

	RmxError(int errorCode, String text)
	{
		code = errorCode;
		message = text;
	}

	public static RmxError fromCode(int code)
	{
		return code >= 0 && code < BY_CODE.length ? BY_CODE[code] : UNKNOWN;
	}

	static
	{
		for(RmxError e : values()) if(e.isValid()) BY_CODE[e.code] = e;
		for(int i = 0; i < BY_CODE.length; i++) if(BY_CODE[i] == null) BY_CODE[i] = UNKNOWN;
	}

	@Override public String toString()
	{
		return "(" + code + ") : " + message;
	}
}
