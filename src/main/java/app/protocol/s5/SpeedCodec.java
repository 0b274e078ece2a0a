package app.protocol.s5;

import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;

/**
 * The vehicle values of the MX10 frames: the 10-bit speed field of the speed messages, and the
 * protocol and step-mode nibbles of the vehicle definition that initVehicle sends.
 */
final class SpeedCodec {

	/** The speed field holds the low 10 bits; bits 10 and up carry the direction and flags. */
	private static final int SPEED_MASK = 0x3ff;

	private SpeedCodec() {
	}

	/**
	 * The speed step that a received speed field stands for. The field counts decoder steps, so
	 * it is only capped at the decoder's step count, e.g. 40 stays 40 for 126 steps and becomes
	 * 28 for 28 steps.
	 */
	static int encodeSpeed(AddressInfo proto, int speed) {
		return Math.min(speed & SPEED_MASK, proto.number());
	}

	/**
	 * The speed field for a speed step, the inverse of encodeSpeed: step 50 of 126 gives 0x32.
	 * Steps above the decoder's step count are capped; negative steps give 0.
	 */
	static int encodeStep(AddressInfo proto, int level) {
		return Math.max(0, Math.min(level, proto.number())) & SPEED_MASK;
	}

	/** The protocol nibble (bits 4 to 7 once shifted): the protocol's own value, 0 when unknown. */
	static int protocolBits(ProtocolType protocol) {
		return protocol.isKnown() && !protocol.isAnalog() ? protocol.getValue() & 0xf : 0;
	}

	/**
	 * The step-mode nibble: for DCC 14, 28 and 126 steps give 0x4, 0x8 and 0xC, as on the MX1;
	 * every other protocol and step count gives 0.
	 */
	static int addressBits(AddressInfo info) {
		if (info.protocol() != ProtocolType.DCC)
			return 0x0;
		switch (info.number()) {
			case 14:
				return 0x4;
			case 28:
				return 0x8;
			case 126:
				return 0xC;
			default:
				return 0x0;
		}
	}
}
