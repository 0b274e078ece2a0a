/*
 * BY_CODE is filled once in the static block, so fromCode is a plain array lookup. Each opcode
 * replies with its own code, except BOOSTER_ON, whose reply code is 0.
 */
package app.cache2;

/**
 * Opcode is the one-byte instruction code of a µCon packet. A code that is
 * not listed maps to {@link #UNKNOWN}.
 */
public enum Opcode {
	INFO(0x0F),
	ACK(0x21),
	NACK(0x3F),
	LISTEN(0x00),
	GET_FEEDBACKS(0x30),
	EVENT_FEEDBACKS(0x31),
	GET_CONFIG_MASTER(0x32),
	SET_CONFIG_MASTER(0x34),
	// Boosters
	SET_CONFIG_GENERATOR(0x80),
	GET_CONFIG_GENERATOR(0x81),
	GENERATE_TRACK_PACKET(0x82),
	SET_ACTIVE_GENERATOR(0x83),
	/**
	 * Packet.isResponseTo accepts either the reply code 0 or the opcode 0x90 as the echoed byte.
	 */
	BOOSTER_ON(0x90, 0),
	BOOSTER_STATUS(0x91),
	BOOSTER_DIAGNOSTICS(0x92),
	GET_CONFIG_BOOSTER(0x93),
	SET_CONFIG_BOOSTER(0x94),
	SET_ADDRESS(0x95),
	SET_REVERSE(0x96),
	SET_SERIAL(0x97),
	GET_SERIAL(0x98),
	CONFIG_MANAGER(0x99),	
	SET_WATCHDOG(0x9A),
	SET_CONFIG_RAILSPEED(0x9B),
	SET_ACTIVE_RAILSPEED(0x9C),
	EVENT_RAILSPEED(0x9D),
	GET_CONFIG_RAILSPEED(0x9E),
	SET_TEXT_RAILSPEED(0x9F),
	// Locos and decoders
	RELEASE(0xC0),
	SET_SPEED(0xC1),
	SET_FUNCTION(0xC2),
	SET_BINARY(0xC3),
	SET_STATE(0xC4),
	CV_VEHICLE(0xC5),
	CV_ACCESSORY(0xC6),
	DIAGNOSE_SLOTS(0xCD),
	// Session control
	INIT_PROTOCOLS(0xCE),
	CLOSE_PROTOCOLS(0xCF),
	SET_IP_MAC(0xF4),
	GET_IP_MAC(0xF5),
	UNKNOWN(-1);

	/**
	 * Indexed by the unsigned byte value, 0 to 255.
	 */
	private static final Opcode[] BY_CODE = new Opcode[256];
	
	static {
		for (Opcode op : values()) {
			if (op != Opcode.UNKNOWN) {
				BY_CODE[op.code & 0xFF] = op;
			}
		}
		// Empty slots get UNKNOWN, so fromCode never returns null for any input.
		for (int i = 0; i< BY_CODE.length; i++) {
			if (BY_CODE[i] == null) {
				BY_CODE[i] = UNKNOWN;
			}
		}
	}
	
	private final int code;
	private final int replyCode;
	
	private Opcode(int c) {
		this(c, c);
	} 
	
	private Opcode(int c, int rc) {
		this.code = c;
		this.replyCode = rc;
	}
	
	public static Opcode fromCode(int code) {
		// Masking maps signed bytes to table slots; for example (byte) 0xC0 is -64, which becomes
		// index 192, RELEASE.
		return BY_CODE[code & 0xFF];
	}
	
	public int getReplyCode() {
		return replyCode;
	}
	
	public int getCode() {
		return code;
	}
}
