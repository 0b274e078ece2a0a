/*
 * Static helpers that turn the central station's loc settings into model values. They cover
 * direction and speed-step codes, function symbols as catalog entries, protocols as address and
 * decoder types, engine type numbers and numeric strings. mergeFunctions and toFunctionArray build
 * pin tables from maps of index to function.
 */
package app.central;

import app.collect.immutable.ParseUtil;
import app.layout.model2.Direction;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.LocomotiveType;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Platform2;
import loco.protocol.Address;
import loco.protocol.DccAddress;
import loco.protocol.DecoderType;
import loco.protocol.GenericAddress;
import loco.protocol.MfxAddress;
import loco.protocol.MotorolaAddress;
import loco.protocol.MultiAddress;
import loco.protocol.ProtocolType;
import loco.protocol.Brarevan2Address;
import loco.protocol.BrarevanAddress;

import java.util.Map;

/**
 * Helpers converting loc settings of the central station to model values.
 */
public class LocUtils {
	
	public static int directionCode(Direction dir) {
		// FORWARD maps to 1 and BACKWARD to 2; any other direction maps to 0.
		switch (dir) {
		case FORWARD:
			return 1;
		case BACKWARD:
			return 2;
		default:
			return 0;
		}
	}
	
	public static int functionStateCode(int decoderSize, boolean isOn) {
		// Only 14, 28 and 126 steps are known: 14 gives 1 in either state, 28 gives 0 when on and
		// 3 when off, 126 gives 2 or 4; any other size gives 0.
		switch (decoderSize) {
		case 14:
			return 1;
		case 28:
			return isOn ? 0 : 3;
		case 126:
			return isOn ? 2 : 4;
		default:
			return 0;
		}
	}
	
	/*
	 * Maps a function symbol to a catalog entry; bit 7 marks a momentary function.
	 */
	public static Platform2 createFunction(int mapping) {
		// Example: 0x93 is momentary with symbol 0x13, which is 19, and resolves to "sound.pump".
		boolean momentary = (mapping & 0x80) != 0;
		String name = "";
		// Symbols without a case, including 37 and 46, leave the name empty but are still passed
		// to resolve with the momentary flag.
		switch (mapping & 0x7F) {
		case 1:
			name = "light.main.front";
			break;
		case 2:
		case 32:
		case 33:
		case 34:
		case 35:
			name = "light.interior";
			break;
		case 3:
			name = "light.main.rear";
			break;
		case 4:
			name = "light.head";
			break;
		case 5:
			name = "sound.1";
			break;
		case 6:
			name = "pantograph";
			break;
		case 7:
			name = "smoke";
			break;
		case 8:
			name = "slow";
			break;
		case 9:
			name = "decouple";
			break;
		case 10:
		case 12:
			name = "sound.horn";
			break;
		case 11:
			name = "sound.whistle";
			break;
		case 13:
			name = "sound.bell";
			break;
		case 18:
			name = "direct";
			break;
	
		case 19:
			name = "sound.pump";
			break;

		case 20:
			name = "sound.brake";
			break;
		case 21:
			name = "sound.relay.steps";
			break;
		case 22:
			name = "sound.generator";
			break;

		case 23:
		case 24:
			name = "sound.engine";
			break;

		case 25:
			name = "sound.announce.station";
			break;
		case 26:
			name = "sound.coal";
			break;
		case 27:
			name = "sound.door.close";
			break;
		case 28:
			name = "sound.door.open";
			break;
		case 29:
		case 30:
			name = "sound.fan";
			break;
		case 31:
			name = "light.firebox";
			break;
		case 36:
			name = "sound.grate.shake";
			break;

		case 38:
			name = "light.number";
			break;
		case 39:
			name = "sound.music";
			break;
		case 40:
			name = "light.destination";
			break;
		case 41:
			name = "light.cabin.rear";
			break;
		case 42:
			name = "light.cabin.front";
			break;

		case 43:
			name = "sound.coupler";
			break;
		case 44:
			name = "sound.buffer";
			break;

		case 45:
			name = "sound.announce.train";
			break;

		case 37:
		case 46:
			break;

		case 47:
			name = "light.flashing";
			break;
		case 48:
			name = "light.cabin";
			break;

		case 49:
		case 50:
			name = "sound.air";
			break;

		case 82:
			name = "decouple.rear";
			break;
		case 83:
			name = "decouple.front";
			break;
		case 84:
			name = "pantograph.rear";
			break;
		case 85:
			name = "pantograph.front";
			break;
		case 86:
			name = "light.head.rear";
			break;
		case 87:
			name = "light.head.front";
			break;
		case 89:
			name = "sound.fan";
			break;

		case 90:
			name = "light.driving.wheel";
			break;
		case 91:
			name = "sound.cylinder";
			break;
			
		case 92:
			name = "sound.5";
			break;
		
		}
		return FunctionCatalog.getLocomotiveCatalog().resolve(name, null, momentary);
	}

	public static NamedPinTable toFunctionArray(Map<Integer, Platform2> functions, int maxIndex) {
		// The array has maxIndex + 1 slots, so every key must lie in 0..maxIndex or the store
		// throws ArrayIndexOutOfBoundsException; indexes without an entry stay null.
		Platform2[] array = new Platform2[maxIndex + 1];
		functions.forEach((f, p) -> array[f] = p);
		return NamedPinTable.of(array);
	}

	public static Address decoderFor(ProtocolType protocol, String uid) {
		Address decoder = null;
		// A null protocol returns null. The uid is used only for DCC, where a missing value is 0
		// and selects LONG_28.
		if (protocol != null) {
			int value = parseNumber(uid, 0);
			switch (protocol) {
			case MFX:
				decoder = MfxAddress.INSTANCE;
				break;
			case MOTOROLA:
				decoder = MotorolaAddress.DEFAULT_MOTOROLA;
				break;
			case DCC:
				decoder = dccAddressOf(value);
				break;
			case BRAREVAN:
				decoder = BrarevanAddress.PLAIN;
				break;
			case BRAREVAN2:
				decoder = Brarevan2Address.DEFAULT_BRAREVAN2;
				break;
			case MULTI:
				decoder = MultiAddress.DEFAULT_MULTI;
				break;
			default:
				decoder = GenericAddress.GENERIC;
			}
		}
		return decoder;
	}

	public static DecoderType protocolOf(ProtocolType protocol, String uid) {
		DecoderType decoder = null;
		// MULTI and any other unlisted protocol map to NONE, and the uid is not read here.
		if (protocol != null) {
			switch (protocol) {
			case MFX:
				decoder = DecoderType.MFX;
				break;
			case MOTOROLA:
				decoder = DecoderType.MOTOROLA;
				break;
			case DCC:
				decoder = DecoderType.DCC;
				break;
			case BRAREVAN:
				decoder = DecoderType.BRAREVAN;
				break;
			case BRAREVAN2:
				decoder = DecoderType.BRAREVAN2;
				break;
			default:
				decoder = DecoderType.NONE;
			}
		}
		return decoder;
	}

	public static Direction parseDirection(String value) {
		// A missing value counts as 1, so null and "1" give FORWARD, while "0" or "2" give
		// BACKWARD.
		int number = parseNumber(value, 1);
		return number == 1 ? Direction.FORWARD : Direction.BACKWARD;
	}

	private static DccAddress dccAddressOf(int value) {
		DccAddress address = DccAddress.LONG_28;
		// Example: 1 selects SHORT_14, 2 or 4 select LONG_126, and 0 or 3 keep LONG_28.
		switch (value) {
		case 1:
			address = DccAddress.SHORT_14;
			break;
		case 2:
		case 4:
			address = DccAddress.LONG_126;
			break;
		}
		return address;
	}

	public static LocomotiveType toEngineType(int type) {
		LocomotiveType engineType;
		// 0, 1 and 2 map to electric, diesel and steam; every other number maps to MISC.
		switch (type) {
		case 0:
			engineType = LocomotiveType.ELECTRIC;
			break;
		case 1:
			engineType = LocomotiveType.DIESEL;
			break;
		case 2:
			engineType = LocomotiveType.STEAM;
			break;
		default:
			engineType = LocomotiveType.MISC;
		}
		return engineType;
	}

	public static int parseNumber(String value, int defNum) {
		if (value == null) {
			return defNum;
		}
		// Only a lowercase "0x" prefix switches to hex, so "0x1F" gives 31 while "0X1F" goes to
		// the decimal parser; defNum is passed to either parser.
		return value.startsWith("0x") ? ParseUtil.parseHexInt(value.substring(2), defNum) : ParseUtil.parseInt(value, defNum);
	}

	public static NamedPinTable mergeFunctions(NamedPinTable input, Map<Integer, Platform2> functions) {
		Platform2 isOFF = Platform2.NONE;
		NamedPinTable result = input;
		for (Map.Entry<Integer, Platform2> entry : functions.entrySet()) {
			int index = entry.getKey();
			Platform2 inputSlot = result.getPin(index);
			Platform2 newSlot = entry.getValue();
			// pick only not OFF state
			if (inputSlot == null || (inputSlot.equals(isOFF) && !newSlot.equals(isOFF))) {
				result = result.withPin(index, newSlot);
			}
		}
		return result;
	}
}
