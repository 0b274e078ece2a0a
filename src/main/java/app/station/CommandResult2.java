package app.station;

/**
 * Result of a command.
 */

public enum
CommandResult2 {

	/**
	 * Declaration order sets ordinal(), so reordering changes ordinal values.
	 */
	FAILED, SUCCEEDED, NOTIFIED;
	
}
