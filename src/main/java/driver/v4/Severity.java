package driver.v4;

public enum Severity {
	/** Unknown (or a new type received). */
	UNKNOWN(-1),
	INFO(0),
	WARNING(1),
	ERROR(2);
	
	private final int code;
	
	/**
	 * Creates the enum value for the given code.
	 * @param code the internal code
	 */
	private Severity(int code) {
		this.code = code;
	}
	
	/**
	 * Only the first character counts, so "2x" parses as ERROR; null, empty or any other leading
	 * character gives UNKNOWN.
	 */
	public static Severity parse(String value) {
		if (value == null || value.length() == 0)
			return UNKNOWN;
		switch (value.charAt(0)) {
		case '0':
			return INFO;
		case '1':
			return WARNING;
		case '2':
			return ERROR;
		default:
			return UNKNOWN;
		}
	}
	
	public String getName() {
		return this.name();
	}
	
}
