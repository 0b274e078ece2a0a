/*
 * Static conversions between layout values and the byte fields of command station loco database
 * entries: decoder type codes, one-byte function codes and their names, a 16-byte function code
 * block, a 32-bit mask of primary functions, engine type bytes, 20-byte space-padded names and a
 * two-byte bit packing. Round trips are not exact, since several codes map to one value and each
 * value is written with a single code.
 */
package app.loco;

import app.codec.Codecs;
import app.layout.model2.LocomotiveType;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Platform2;
import app.layout.model2.SideSelection;
import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.DccAddress;
import loco.protocol.MfxAddress;
import loco.protocol.MotorolaAddress;

/**
 * Codec for loco database.
 */
public final class LocCodec {

	/**
	 * Three Motorola codes share each type, and codeFromFunctionType writes the lowest one, so
	 * 0x38 reads as C90 and is written back as 0x28. Unknown codes give null.
	 */
	public static Address functionTypeFromCode(int functionType) {
		final Address i;
		switch (functionType) {
		case 0x08: i = DccAddress.SHORT_14; break;
		case 0x09: i = DccAddress.LONG_27; break;
		case 0x0a: i = DccAddress.LONG_28; break;
		case 0x0c: i = DccAddress.LONG_126; break;
		case 0x18: i = MotorolaAddress.C80; break;
		case 0x28:
		case 0x38:
		case 0x48: i = MotorolaAddress.C90; break;
		case 0x29:
		case 0x39:
		case 0x49: i = MotorolaAddress.C90X; break;
		case 0x2a:
		case 0x3a:
		case 0x4a: i = MotorolaAddress.M28; break;
		case 0x8c: i = MfxAddress.INSTANCE; break;
		default: i = null;
		}
		return i;
	}

	public static int codeFromFunctionType(AddressInfo type) {
		final int i;
		switch (type.protocol()) {
		case DCC:
			if (type == DccAddress.LONG_126) {
				i = 0x0c;
			} else if (type == DccAddress.LONG_28) {
				i = 0x0a;
			} else if (type == DccAddress.LONG_27) {
				i = 0x09;
			} else {
				i = 0x08;
			}
			break;
		case MOTOROLA:
			if (type == MotorolaAddress.C90) {
				i = 0x28;
			} else if (type == MotorolaAddress.C90X) {
				i = 0x29;
			} else if (type == MotorolaAddress.M28) {
				i = 0x2a;
			} else {
				i = 0x18;
			}
			break;
		case MFX:
			i = 0x8c;
			break;
		default:
			// Other protocols give 0, which functionTypeFromCode maps to null.
			i = 0;
		}
		return i;
	}
	
	public static byte[] packFunctionBytes(NamedPinTable functions) {
		// Always 16 bytes: pins past 16 are dropped and unfilled slots stay 0, the code
		// functionCode uses for a missing pin.
		final byte[] bytes = new byte[16];
		final int last = Math.min(functions.lastIndex() + 1, 16);
		for (int i = 0; i < last; i++) {
			final Platform2 pin = functions.getPin(i);
			final byte code = functionCode(pin);
			bytes[i] = code;
		}
		return bytes;
	}

	/**
	 * Get decoder function type.
	 * 
	 * <p>This method returns an empty string given a value that is not contained in the decoder database.
	 * 
	 * @param code the function type number, between 0 and {@code 255}
	 * @return the function type or {@code null}
	 */
	public static String functionNameFromCode(int code) {
		final String t;
		switch (code) {
		// Code 0 gives null, while any code not listed gives the empty string.
		case 0x0: t = null; break;
		case 0x4: t = "light.main.front"; break;
		case 0x8: t = "light.cabin"; break;
		case 0x9: t = "light.cabin.front"; break;
		case 0xa: t = "light.cabin.rear"; break;
		case 0xc: t = "light.head"; break;
		case 0xe: t = "light.head.rear"; break;
		case 0xd: t = "light.head.front"; break;
		case 0x10: t = "light.1"; break;
		case 0x14: t = "light.interior"; break;
		case 0x18: t = "light.driving.wheel"; break;
		case 0x1c: t = "light.flashing"; break;
		case 0x20: t = "smoke"; break;
		case 0x24: t = "decouple"; break;
		case 0x25: t = "decouple.front"; break;
		case 0x26: t = "decouple.rear"; break;
		case 0x2c: t = "pantograph"; break;
		case 0x31: t = "slow"; break;
		case 0x32: t = "direct"; break;
		case 0x40: t = "sound.engine"; break;
		case 0x44: t = "sound.pump"; break;
		case 0x5c: t = "sound.coal"; break;
		case 0xc8: t = "sound.horn"; break;
		case 0xcc: t = "sound.whistle"; break;
		case 0xd0: t = "sound.announce.station"; break;
		case 0xd4: t = "sound.generator"; break;
		case 0xd8: t = "sound.bell"; break;
		case 0xe0: t = "sound.whistle.short"; break;
		default: t = "";
		}
		return t;
	}
	
	public static int encodeAddress(int lowNibble, int highByte) {
		// Bits 0–3 of lowNibble move to bits 1–4, bit 4 moves to bit 0, and highByte starts at bit
		// 5: lowNibble 0x13 and highByte 0x02 give 0x40 | 0x06 | 1 = 0x47. This undoes the split
		// used for the function flags in LocDatabaseSync.
		int b = (highByte << 5) | ((lowNibble & 0x0f) << 1);
		if ((lowNibble & 0x10) != 0)
			b |= 1;
		return b;
	}
	
	public static int functionBitmask(NamedPinTable table) {
		// Bit i is set when pin i exists and is primary; capping at 32 keeps the shift within an
		// int, and bit 31 makes the result negative.
		final int count = Math.min(table.lastIndex() + 1, 32);
		int b = 0;
		for (int i = 0; i < count; i++) {
			final Platform2 pin = table.getPin(i);
			if (pin != null && pin.isPrimary())
				b |= (1 << i);
		}
		return b;
	}
	
	public static byte functionCode(final Platform2 pin) {
		final int code;
		// A null pin gives 0, and a missing name or an unknown name gives 1. Exact names are
		// tested before the wider prefixes, so "light.main" gets 0x4 while other unlisted light
		// names get 0x10; head, cabin and decouple codes also depend on the pin's side.
		if (pin == null) {
			code = 0x0;
		} else {
			final String name = pin.getName();
			if (name == null || name.length() == 0) {
				code = 0x1;
			} else if (name.startsWith("light")) {
				if (name.equals("light.main")) {
					code = 0x4;
				} else if (name.startsWith("light.head")) {
					final SideSelection side = pin.getSide();
					code = side.isFront() ? 0xd : (side.isRear() ? 0xe : 0xc);
				} else if (name.equals("light.interior")) {
					code = 0x14;
				} else if (name.equals("light.driving.wheel")) {
					code = 0x18;
				} else if (name.startsWith("light.cabin")) {
					final SideSelection side = pin.getSide();
					code = side.isFront() ? 0x9 : (side.isRear() ? 0xa : 0x8);
				} else if (name.startsWith("light.flashing")) {
					code = 0x1c;
				} else {
					code = 0x10;
				}
			} else if (name.startsWith("sound")) {
				if (name.equals("sound.engine")) {
					code = 0x40;
				} else if (name.equals("sound.pump")) {
					code = 0x44;
				} else if (name.equals("sound.coal")) {
					code = 0x5c;
				} else if (name.equals("sound.horn")) {
					code = 0xc8;
				} else if (name.startsWith("sound.whistle")) {
					code = name.equals("sound.whistle.short") ? 0xe0 : 0xcc;
				} else if (name.startsWith("sound.announce.station")) {
					code = 0xd0;
				} else if (name.equals("sound.generator")) {
					code = 0xd4;
				} else if (name.equals("sound.bell")) {
					code = 0xd8;
				} else {
					code = 0x1;
				}
			} else if (name.equals("direct")) {
				code = 0x32;
			} else if (name.startsWith("decouple")) {
				final SideSelection side = pin.getSide();
				code = side.isFront() ? 0x25 : (side.isRear() ? 0x26 : 0x24);
			} else if (name.startsWith("pantograph")) {
				code = 0x2c;
			} else if (name.equals("slow")) {
				code = 0x31;
			} else if (name.equals("smoke")) {
				code = 0x20;
			} else {
				code = 0x1;
			}
		}
		// Codes of 0x80 and up become negative bytes, so readers mask them with 0xff.
		return (byte) code;
	}
	
	/**
	 * Get the loco type for given byte from database.
	 * 
	 * <p>This method returns {@code null} given values that are not in the decoder database.
	 * 
	 * @param value the loco type byte value, between {@code 0} and {@code 255}
	 * @return the loco type or {@code null}
	 */
	public static LocomotiveType engineTypeFromByte(final int value) {
		// The high nibble selects the type, and for 0x4x the low nibble is moved up and used
		// instead: 0x42 gives DIESEL, 0x44 gives MISC, and 0x40 gives null.
		int bits = value & 0xf0;
		if (bits == 0x40) {
			// The type is then held in the lower nibble
			bits = (value << 4) & 0xf0;
		}
		final LocomotiveType type;
		switch (bits) {
		case 0x10: type = LocomotiveType.STEAM; break;
		case 0x20: type = LocomotiveType.DIESEL; break;
		case 0x30: type = LocomotiveType.ELECTRIC; break;
		case 0x40:
		case 0x80: type = LocomotiveType.MISC; break;
		default: type = null;
		}
		return type;
	}
	
	public static int byteFromEngineType(LocomotiveType type) {
		final int b;
		switch (type) {
		case STEAM: b = 0x10; break;
		case DIESEL: b = 0x20; break;
		case ELECTRIC: b = 0x30; break;
		// MISC and any other type are written as 0x40, which engineTypeFromByte maps to null
		// because its low nibble is 0.
		default: b = 0x40;
		}
		return b;
	}

	public static byte[] encodeLocName(String text) {
		final int nameLength = 20;
		final byte[] name = new byte[nameLength];
		// Unencodable characters become '?', and the returned value is used as the first unwritten
		// index, so the rest of the 20 bytes is padded with spaces.
		int i = Codecs.defaultCodec().encode(text, name, 0, nameLength, (byte) '?');
		// Pad with spaces
		while (i < nameLength) {
			name[i] = 0x20;
			i++;
		}
		return name;
	}

	/**
	 * Only trailing 0x20 bytes are trimmed, undoing the padding of encodeLocName; a name that ends
	 * in spaces loses them.
	 */
	public static String decodeLocName(byte[] text, int off, int len) {
		int l = len;
		// Trim trailing spaces
		while (l > 0 && text[off + l - 1] == 0x20)
			--l;
		// Convert to string from byte array
		return Codecs.defaultCodec().decode(text, off, l);
	}

	/**
	 * Hide constructor.
	 */
	private LocCodec() {
	}

}
