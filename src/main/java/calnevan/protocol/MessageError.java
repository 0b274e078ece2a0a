package calnevan.protocol;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * CalneVan message error values as defined from protocol. Value represents an unsigned byte.
 * <p>
 * Note: None of the error values are between 0x08 and 0x0f.
 */
public enum MessageError implements ValueLookup<MessageError> {
	NONE(0x00), TXT(0x01), CRC(0x02, "Checksum incorrect"), SIZE(0x03), SEQUENCE(0x04, "Sequence error"), PARAMETER(0x05, "Parameters incorrect"), BUS(
			0x10), ADDRSTACK(0x11), IDDOUBLE(0x12), SUBCRC(0x13), SUBTIME(0x14), SUBPACKET(0x15), OVERRUN(0x16, "Overrun, packets have been lost"), HW(
					0x20, "Internal hardware failure"), RESET_REQUIRED(0x21, "Reset requited"), NO_SECACK_BY_HOST(0x30, "No secure acknowledgment received"), UNKNOWN(
							0xff);

	private static final EnumValueMap<MessageError> lookup = EnumValueMap.of(values());
	private final int code;
	private final String description;

	private MessageError(int code) {
		this(code, "");
	}

	private MessageError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * Return error code for given code
	 * 
	 * @param code the error code
	 * @return error found
	 */
	public static MessageError fromCode(int code) {
		return lookup.getOr(code, UNKNOWN);
	}

	@Override
	public int getValue() {
		return code;
	}

	/**
	 * @return true if this error indicates that the packets sequence is not correct
	 */
	public boolean isSequenceError() {
		return this == SEQUENCE;
	}

	@Override
	public String toString() {
		if (description.length() == 0) {
			return name();
		} else {
			return name() + " : " + description;
		}
	}

	@Override
	public MessageError fromValue(int value) {
		return lookup.getOr(value, this);
	}
}
