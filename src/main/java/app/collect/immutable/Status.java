/*
 * Immutable pair of a label and a timeout in milliseconds, created through of; NONE holds an empty
 * label and a zero timeout.
 */
package app.collect.immutable;

/**
 * Info string with time limit.
 */
public final class Status {
	
	public static final Status NONE = new Status("", 0);
	
	/** Information label */
	private final String label;
	private final int timeout;
	
	/** No status is {@link Status#NONE} */
	private Status(String label, int timeout) {
		this.label = label;
		this.timeout = timeout;
	}
	
	/**
	 * Each call builds a new instance and stores the timeout as given.
	 */
	public static Status of(String label, int timeoutMillisec) {
		return new Status(label, timeoutMillisec);
	}

	public String getLabel() {
		return label;
	}

	public int getTimeout() {
		return timeout;
	}
	
	@Override
	public String toString() {
		return "Status: " + label + ", timeout=" + timeout;
	}

}
