package calnevan.protocol;

/**
 * Port operations with their protocol code
 */
public enum PortOperation {
	READ_BLOCK(0), READ_BYTE(1), WRITE_BIT(2), WRITE_BYTE(3);

	private final int code;

	private PortOperation(int value) {
		this.code = value;
	}

	public int getCode() {
		return code;
	}
}
