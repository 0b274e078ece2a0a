/*
 * Static lookups that turn numeric decoder, family and address codes into address descriptors, and
 * slot state back into a flag byte; unmatched codes map to GenericAddress.GENERIC.
 */
package app.brivomex.ib;

import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.AnalogAddress;
import loco.protocol.DccAddress;
import loco.protocol.FmzAddress;
import loco.protocol.GenericAddress;
import loco.protocol.MfxAddress;
import loco.protocol.MotorolaAddress;
import loco.protocol.BrarevanAddress;

public final class ProtocolMapper {

	private static DccAddress dccAddressFor(int v) {
		return switch (v) {
			case 3 -> DccAddress.SHORT_14;
			case 9 -> DccAddress.LONG_126;
			case 5 -> DccAddress.LONG_27;
			default -> DccAddress.LONG_28;
		};
	}

	// type is built from bits 6 and 4 of term; code uses the low three bits
	public static AddressInfo toDecoderType(int code, int term) {
		// Example: term 0x50 has bits 6 and 4 set, so type is 3 and code 1 maps to C90X; term 0x10
		// gives type 1, so code 1 maps to C90.
		int type = term >> 5 & 2 | term >> 4 & 1;
		code &= 7;

		if (type == 0) {
			return switch (code) {
				case 0, 4 -> DccAddress.LONG_28;
				case 1 -> MotorolaAddress.C90;
				case 2 -> DccAddress.SHORT_14;
				case 3, 7 -> DccAddress.LONG_126;
				default -> GenericAddress.GENERIC;
			};
		}

		return switch (code) {
			case 0 -> BrarevanAddress.PLAIN;
			case 1 -> type != 1 ? MotorolaAddress.C90X : MotorolaAddress.C90;
			case 2 -> type != 1 ? FmzAddress.INSTANCE : BrarevanAddress.PLAIN;
			default -> GenericAddress.GENERIC;
		};
	}

	public static Address toFamilyType(int code, int addr) {
		return switch (code) {
			case 1 -> AnalogAddress.INSTANCE;
			case 2 -> FmzAddress.INSTANCE;
			case 3 -> BrarevanAddress.PLAIN;
			case 4 -> MotorolaAddress.OLD;
			case 7 -> MotorolaAddress.M27;
			case 6 -> MotorolaAddress.C90X;
			case 9 -> MfxAddress.INSTANCE;
			case 5 -> MotorolaAddress.C90;
			case 8 -> dccAddressFor(addr);
			default -> GenericAddress.GENERIC;
		};
	}

	public static int decodeAddress(int addr) {
		// A high part below 116 passes the value through; a high part of 125 keeps only the low 7
		// bits, e.g. 125 * 128 + 3 gives 3; any other high part gives 0.
		int value = addr >> 7;
		if (value < 116) return addr;
		if (value == 125) addr &= 127;
		else addr = 0;
		return addr;
	}

	public static int encodeFlags(SlotStatus slotStatus, int encoderBits) {
		// 14 steps encode as 2, 28 as 0 and any other count as 3; a known status adds 0x40 for
		// UP_CONSISTED, or otherwise its value's low two bits at bits 4 and 5, e.g. 128 steps with
		// value 3 give 0x33.
		int b = encoderBits != 14 ? (encoderBits != 28 ? 3 : 0) : 2;
		if (slotStatus.isKnown()) {
			b |= slotStatus == SlotStatus.UP_CONSISTED ? 0x40 : (slotStatus.getValue() & 3) << 4;
		}
		return b;
	}
}
