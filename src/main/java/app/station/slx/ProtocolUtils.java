package app.station.slx;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Direction;
import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.DccAddress;
import loco.protocol.GenericAddress;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;
import loco.protocol.Brarevan2Address;

import java.util.Collection;

/**
 * Utilities for parsing and encoding low-level bus values.
 */
public final class ProtocolUtils {

	public static void appendProtocolNames(StringBuilder sb, Collection<ProtocolType> list) {
		boolean first = true;
		for (ProtocolType item : list) {
			if (first) {
				first = false;
			} else {
				sb.append(" + ");
			}
			switch (item) {
			case BRAREVAN:
				sb.append("SX1");
				break;
			case BRAREVAN2:
				sb.append("SX2");
				break;
			case MOTOROLA:
				sb.append("MM");
				break;
			case DCC:
				sb.append("DCC");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Parse protocol bits to create an address object.
	 * 
	 * @param flags flags from the address
	 * @param isDccShort selects the first of the two variants for DCC and Motorola
	 * @return the corresponding address
	 */
	public static Address decodeProtocolType(int flags, boolean isDccShort) {
		// Only the low nibble counts. 0x01 and 0x03 decode alike, as do 0x05 and 0x07. Any other
		// value, including 0x00, gives GENERIC.
		switch (flags & 0x0F) {
        case 0x01:
        case 0x03:
            return isDccShort ? DccAddress.SHORT_14 : DccAddress.LONG_28;
		case 0x02:
			return isDccShort ? MotorolaAddress.OLD : MotorolaAddress.C90;
		case 0x04:
			return Brarevan2Address.DEFAULT_BRAREVAN2;
		case 0x05:
		case 0x07:
			return DccAddress.LONG_126;
		default:
			return GenericAddress.GENERIC;
		}
	}
	
	/**
	 * Get available protocols from type.
	 * 
	 * @param proto protocol type bits
	 * @return protocols supported for the type, empty if unknown
	 */
	public static ImmutableList<ProtocolType> protocolsForType(int proto) {
		// Listing the default first does not change matching. Nibble values without a case give an
		// empty list.
		switch (proto & 0x0F) {
		default:
			return ImmutableList.empty();
		case 0x00:
			return ImmutableList.ofSingle(ProtocolType.BRAREVAN);
		case 0x02:
			return ImmutableList.of2(ProtocolType.BRAREVAN, ProtocolType.BRAREVAN2);
		case 0x04:
			return ImmutableList.of3(ProtocolType.BRAREVAN, ProtocolType.BRAREVAN2, ProtocolType.DCC);
		case 0x05:
			return ImmutableList.of3(ProtocolType.BRAREVAN, ProtocolType.BRAREVAN2, ProtocolType.MOTOROLA);
		case 0x06:
			return ImmutableList.ofSingle(ProtocolType.DCC);
		case 0x07:
			return ImmutableList.ofSingle(ProtocolType.MOTOROLA);
		case 0x0B:
			return ImmutableList.of4(ProtocolType.BRAREVAN, ProtocolType.BRAREVAN2, ProtocolType.DCC,
					ProtocolType.MOTOROLA);
		}
	}

	public static boolean isLongAddress(AddressInfo address) {
		int number = address.number();
		// Only number 14 counts as long, and only for DCC or old Motorola. The cast is reached
		// only when the protocol is Motorola.
		if (number == 14) {
			ProtocolType protocolType = address.protocol();
			if (protocolType == ProtocolType.DCC || (protocolType == ProtocolType.MOTOROLA
					&& ((MotorolaAddress) address).isOld())) {
				return true;
			}
		}
		return false;
	}


	public static boolean isOddFunction(int value) {
		return (value & 1) != 0;
	}

	/**
	 * Encode a speed step.
	 */
	public static int encodeSpeed(AddressInfo address, int step, boolean useEstop) {
		ProtocolType protocol = address.protocol();
		// Zero or negative steps stop: DCC gives 1 when useEstop is set, everything else gives 0.
		if (step <= 0) {
			return useEstop && protocol.isDcc() ? 1 : 0;
		}
		switch (protocol) {
		case DCC:
		case MOTOROLA:
			// emergency stop (01) is different from normal stop
			step += 1;
			break;
		default:
			break;
		}
		// Only 7 bits are kept. A DCC step of 127 becomes 128 and encodes as 0.
		return step & 0x7F;
	}
	
	/**
	 * Encode an address number for the protocol of the address.
	 */
	public static int encodeAddress(AddressInfo address, int number) {
		int result = 0;
		switch (address.protocol()) {
		case BRAREVAN2:
			// Hundreds and remainder each take 7 bits, with bits 0-1 left clear. For example 1234
			// gives (12 << 9) | (34 << 2) = 6280. Numbers from 12800 upward lose bits.
			int left = (number / 100) & 0x7F;
			int right = (number % 100) & 0x7F;
			result |= left << 9;
			result |= right << 2;
			break;
		case DCC:
		case MOTOROLA:
			// The number moves up two bits and bit 0 carries the long flag. Number 3 gives 12;
			// long number 14 gives 57.
			result = (number << 2) & 0xFFFF;
			if (isLongAddress(address)) {
				result |= 1;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Get the function group code for the address protocol and function range.
	 */
	public static int functionGroupSize(AddressInfo address, int minFunction, int maxFunction) {
		int accessory = 0;
		switch (address.protocol()) {
		case BRAREVAN2:
			accessory = 4;
			break;
		case DCC:
			int number = address.number();
			// DCC codes depend on both the function range and the number: a range gives 0x01 or
			// 0x05, a single function gives 0x03 or 0x07, and the switch point is 32.
			if (minFunction < maxFunction) {
				accessory = number < 32 ? 0x01 : 0x05;
			} else {
				accessory = number < 32 ? 0x03: 0x07;
			}
			break;
		case MOTOROLA:
			accessory = 2;
			break;
		default:
			break;
		}
		return accessory;
	}
	
	public static int encodeDirection(Direction direction) {
		// 0x80 shares the byte with the 7-bit speed that decodeSpeedStep masks out.
		return direction.isBackward() ? 0x80 : 0;
	}

	public static Direction decodeDirection(int input) {
		return (input & 0x80) != 0 ? Direction.BACKWARD : Direction.FORWARD;
	}

	/**
	 * Parse the speed step.
	 */
	public static int decodeSpeedStep(AddressInfo address, int input) {
		int speed = input & 0x7F;
		switch (address.protocol()) {
		case DCC:
		case MOTOROLA:
			// Inverse of encodeSpeed: raw 0 and 1 both read as 0, and raw 2 reads as step 1.
			if (speed > 1) {
				speed -= 1;
			} else {
				// Emergency stop is handled and output as regular stop
				speed = 0;
			}
			break;
		default:
			break;
		}
		return speed;
	}

	/**
	 * @param input from the message
	 * @return decoded address number
	 */
	public static int decodeAddress(Address address, int input) {
		int result = 0;
		switch (address.protocol()) {
		case BRAREVAN2:
			int left = (input >>> 9) & 0x7F;
			int right = (input >>> 2) & 0x7F;
			result = right + 100 * left;
			break;
		case DCC:
		case MOTOROLA:
            // The mask drops bits that a 16-bit encoded value does not have; bit 0, the long flag,
            // is already shifted out.
            result = (input >>> 2) & 0x3FFF;
			break;
		default:
			// Unknown format
			result = 0;
		}
		return result;
	}
}
