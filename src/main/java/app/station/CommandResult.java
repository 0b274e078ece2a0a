package app.station;

/**
 * The outcome of a command
 */

public final class CommandResult {

	/**
	 * Valid result
	 */
	public static final CommandResult OK = new CommandResult(0,"Ok");

	/**
	 * The numeric value from the negative acknowledge
	 */
	private final int code;

	/**
	 * The human-readable error explanation
	 */
	private final String text;

	/**
	 * Private construction, since a zero code always yields the shared OK result.
	 * @param ecode The error code
	 * @param t The explanation in human-readable form
	 */
	private CommandResult(int ecode, String t) {
		code = ecode;
		text = t;
	}

	/**
	 * Accessor to the result code
	 * @return The result code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Accessor
	 * @return The result text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Whether this result contains an error
	 * @return True for an error
	 */
	public boolean isError() {
		return code != 0;
	}

	/**
	 * Optimized constructor for a negative acknowledge
	 * @param ecode The numeric code
	 * @param t The description in human-readable form
	 * @return The corresponding command result
	 */
	public static CommandResult of(int ecode, String t) {
		// A zero code always returns the shared OK, whose text is "Ok" whatever t is. For example,
		// of(0, "x").getText() is "Ok".
		return ecode == 0 ? OK : new CommandResult(ecode,t);
	}

	@Override
	public boolean equals(Object obj) {
		// Both code and text must match, so two results with the same code but different text are
		// not equal.
		return obj instanceof CommandResult &&
				code == ((CommandResult)obj).code &&
				text.equals(((CommandResult)obj).text);
	}

	@Override
	public int hashCode() {
		// Hashing by code alone is consistent with equals, because equal results share a code.
		return code;
	}

	@Override
	public String toString() {
		return "("+code+") : "+text;
	}
}
