/*
 * Static translations between protocol descriptions and µCon-Manager codes. In every speed-step
 * mode code, the low nibble is the format code that decodeMode reads back: 1 for DCC, 2 for
 * Motorola, 3 for MFX. The high nibble picks the step count or decoder variant.
 */
package app.cache2;

import app.layout.model2.Address3;
import loco.protocol.AddressInfo;
import loco.protocol.DecoderType;
import loco.protocol.MotorolaAddress;
import loco.protocol.MotorolaAddress.MotorolaVariant;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;
import app.station.DeviceCapabilities;

/** Translation of the {@link ProtocolType} into the µCon-Manager protocol. */
public class ProtocolCodes {
	public static int getSpeedStepsMode(AddressInfo addr, DeviceCapabilities cap) {
		switch (addr.protocol()) {
			case DCC:
				int steps = addr.number();
				// The reversed 126-step code 0x51 is used only when the address is alternate and
				// the device can read extended formats.
				boolean reversed = addr.isAlternate() &&
				                   cap.canRead(Address3.EXTENDED_FORMATS);
				return encodeSpeedSteps(steps, reversed);
			case MFX:
				// Without extended write support, MFX falls back to 0x42, whose low nibble 2 is
				// the Motorola format.
				if (cap.canWrite(Address3.EXTENDED_FORMATS)) {
					return 0x13;
				} else {
					return 0x42;
				}
			case MOTOROLA:
				if (addr instanceof MotorolaAddress) {
					MotorolaAddress ma = (MotorolaAddress) addr;
					return getDecoderCode(ma.getVariant());
				}
				// A Motorola address that is not a MotorolaAddress gets 0x62 only when it is the
				// MOTOROLA_OLD constant itself, and 0x12 otherwise.
				if (addr == DecoderType.MOTOROLA_OLD) {
					return 0x62;
				}
				return 0x12;
			default:
				return 0;
		}
	}
	
	public static int getFormatCode(ProtocolType protocol, boolean newFormat) {
		switch (protocol) {
			case DCC:   return 1;
			case MFX:   return newFormat ? 3 : 2;
			case MOTOROLA: return 2;
			default:    return 0;
		}
	}

	public static int getProtocolCode(SelectableProtocol protocol) {
		switch (protocol) {
			case DCC:      return 1;
			case MOTOROLA: return 2;
			default:       return 0;
		}
	}
	
	public static ProtocolType decodeMode(int formatCode) {
		// Only the low nibble counts, so 0x31 decodes to DCC and 0x12 to MOTOROLA.
		switch (formatCode & 0xF) {
			case 0:  return ProtocolType.NONE;
			case 1:  return ProtocolType.DCC;
			case 2:  return ProtocolType.MOTOROLA;
			case 3:  return ProtocolType.MFX;
			default: return ProtocolType.NONE;
		}
	}
		
	public static SelectableProtocol decodeProtocol(int protocols) {
		// For example, 0x12 gives MOTOROLA, while 0 or 3 gives DEFAULT.
		switch (protocols & 0xF) {
			case 1:   return SelectableProtocol.DCC;
			case 2:   return SelectableProtocol.MOTOROLA;
			default:  return SelectableProtocol.DEFAULT;
		}
	}
	
	public static int encodeSpeedSteps(int steps, boolean reversed) {
		switch (steps) {
			case 14:
				return 0x11;
			case 27:
				return 0x21;
			case 28:
				return 0x31;
			case 126:
				return reversed ? 0x51 : 0x41;
		}
		// Any other step count, such as 128, gives 1: the DCC format with no step code.
		return 1;
	}
	
	public static int getDecoderCode(MotorolaVariant variant) {
		switch (variant) {
			case C80:    // fall-through
			case DELTA:  // fall-through
			case C90: 
				return 0x12;
			case C90X:    return 0x22;
			case M27:  return 0x32;
			case M28: return 0x42;
			default:      return 0x02;
		}
	}
}
