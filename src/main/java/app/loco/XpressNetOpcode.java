/*
 * Lists XpressNet opcode bytes with the number of data bytes each expects, which defaults to the
 * low nibble of the code. fromCode resolves any received byte through a 256-entry table, and
 * XpressNetMessage.create uses getLength to check argument counts.
 */
package app.loco;

import app.collect.immutable.ByteCodec;

public enum XpressNetOpcode {

	OPERATIONS(0x21),
	CV_READ(0x22),
	CV_WRITE(0x23),
	CV_WRITEX(0x24),

	STOP_ALL(0x80),
	HALT(0x92),

	// commands to switch / change accessories
	SET_ACCESSORY(0x52),
	SET_ACCESSORY2(0x53),
	SET_ACCESSORY_EXT(0x54),

	// commands to locomotive decoders
	GET_LOCOMOTIVE(0xe3),
	GET_LOC_V2(0xa2),
	GET_LOC_V2_AVAILABLE(0x84, 4),
	GET_LOC_V2_OTHER(0xa4),
	GET_LOC_V1(0xa1),
	GET_LOC_V1_AVAILABLE(0x83, 3),
	GET_LOC_V1_OTHER(0xa3),
	SET_LOCOMOTIVE(0xe4),
	SET_LOC_V2(0xb4),
	SET_LOC_V1(0xb3),
	POM(0xe6),
	LOC_CREATE(0xec),
	LOC_DATABASE(0xed),

	RESULT(0x01),
	INTERFACE(0x02),
	STATUS(0x61),
	SYSTEM(0x62, 2),
	SERVICE(0x63),
	SERVICEX(0x64),
	STOPPED(0x81),
	GET_ACCESSORY(0x42),
	GET_ACCESSORY_EXT(0x44),
	GET_ACCESSORY3(0x46),
	GET_ACCESSORY4(0x48),
	GET_ACCESSORY5(0x4a),
	GET_ACCESSORY6(0x4c),
	GET_ACCESSORY7(0x4e),
	RAM_SWAP(0x72),
	RAM_ANSWER(0x73),
	ACCESSORY_INFO(0x43, -1), // unknown length!
	LOC_INFO(0xef, -1), // unknown length!
	ZF5_SPEED(0x03),
	ZF5_SYSTEM(0x08),
	ZF5_SOFTWARE(0x66),
	ZF5_VAR(0x6c),
	ZF5_DC(0x82),
	ZF5_FUNC(0xe7),
	ZF5_LOC(0xeb),

	// Extra
	EXTRA(0xf0),
	EXTRA1(0xf1),
	EXTRA2(0xf2),
	EXTRA3(0xf3),
	EXTRA4(0xf4),
	EXTRA5(0xf5),
	EXTRA6(0xf6),
	EXTRA7(0xf7),
	EXTRA8(0xf8),
	EXTRA9(0xf9),
	EXTRA10(0xfa),
	EXTRA11(0xfb),
	EXTRA12(0xfc),
	EXTRA13(0xfd),
	EXTRA14(0xfe),
	EXTRA15(0xff),

	VENDOR(-2, -2),
	UNKNOWN(-1, -1);

	/**
	 * Filled once by the static block. The first constant for a code wins, and a repeated code is
	 * only printed. VENDOR and UNKNOWN are skipped for their negative codes, then every unused
	 * slot becomes UNKNOWN, so fromCode never returns null.
	 */
	private static final XpressNetOpcode[] OPCODES = new XpressNetOpcode[0x100];

	static {

		for (final XpressNetOpcode opcode : XpressNetOpcode.values()) {

			if (!opcode.isValidCode()) {
				continue;
			}

			final int code = opcode.code;

			if (OPCODES[code] == null) {
				OPCODES[code] = opcode;
			} else {
				System.out.println(ByteCodec.hexString(code, 1, "Duplicate Opcode 0x"));
			}

		}

		for (int i = 0; i < OPCODES.length; ++i) {
			final XpressNetOpcode c = OPCODES[i];
			if (c != null) {
				continue;
			}
			OPCODES[i] = UNKNOWN;
		}
	}

	public static XpressNetOpcode fromCode(final int code) {
		// Masking with 0xff makes any int a valid index, so a sign-extended byte such as -29
		// resolves like 0xe3, to GET_LOCOMOTIVE.
		return OPCODES[code & 0xff];
	}

	private final int code;
	private final int length;

	private XpressNetOpcode(final int code) {
		// The default length is the low nibble: 0xe4 expects 4 data bytes and 0x80 expects 0.
		this(code, code & 0x0f);
	}

	private XpressNetOpcode(final int code, final int length) {
		this.code = code;
		this.length = length;
	}

	/**
	 * @return expected number of data bytes for this opcode. Returns -1 for
	 *         variable packet length and -2 if undefined
	 */
	public int getLength() {
		return length;
	}

	public int getCode() {
		return code;
	}

	public boolean isValidCode() {
		return code >= 0;
	}
}
