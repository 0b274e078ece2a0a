package app.net.framing;

import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.DccAddress;
import loco.protocol.ProtocolType;
import loco.protocol.Brarevan2Address;
import loco.protocol.BrarevanAddress;

/** Mapping between RMX message types and decoder protocols. */
public final class RmxUtils
{
	/**
	 * Determine if the protocol type is DCC, Brarevan or Brarevan2.
	 *
	 * @param rule Decoder type to test
	 * @return {@code true} for DCC, Brarevan or Brarevan2
	 */
	public static boolean isActive(ProtocolType rule)
	{
		return rule.isDcc() || rule.isBrarevan() || rule.isBrarevan2();
	}

	/**
	 * Maps an RMX message type code to its address format. Each DCC format has two codes, and both
	 * map to the same format. Any code not listed gives null.
	 */
	public static Address featureFor(int type)
	{
		switch(type)
		{
			// DCC 14 steps format
			case 9:
			case 10: return DccAddress.SHORT_14;

			// DCC 28 steps format
			case 12:
			case 13: return DccAddress.LONG_28;

			// DCC 126 steps format
			case 15:
			case 16: return DccAddress.LONG_126;

			// Brarevan
			case 2: return BrarevanAddress.PLAIN;

			case 3: return BrarevanAddress.PLAIN_DUAL;

			case 5: return BrarevanAddress.SUSI;

			case 6: return BrarevanAddress.SUSI_DUAL;

			// Brarevan2
			case 7: return Brarevan2Address.DEFAULT_BRAREVAN2;

			case 17: return Brarevan2Address.SHORT;

			default: return null;
		}
	}

	public static int messageTypeFor(AddressInfo info, boolean isWrite)
	{
		// Starts at 2 so that a BRAREVAN info which is not a BrarevanAddress keeps the plain
		// Brarevan code.
		int type = 2;
		switch(info.protocol())
		{
			case DCC:
				int max = info.number();
				if(max == 14)
				{
					type = isWrite? 9 : 10;
				}
				else if(max == 126)
				{
					type = isWrite? 15 : 16;
				}
				else
				{
					// Any DCC maximum other than 14 or 126 gets the 28-step codes.
					type = isWrite? 12 : 13;
				}
				break;

			case BRAREVAN2:
				// A maximum of 31 selects type 17. Any other maximum selects type 7.
				boolean ultra = info.number() == 31;
				type = ultra? 17 : 7;
				break;

			case BRAREVAN:
				if(info instanceof BrarevanAddress)
				{
					BrarevanAddress addr = (BrarevanAddress) info;
					boolean susi = addr.isSusi();
					boolean dual = addr.isDual();
					type = susi? (dual? 6 : 5) : (dual? 3 : 2);
				}
				break;

			default:
				type = 0;
				break;
		}
		return type;
	}

	public static int flagsFor(ProtocolType rule, boolean forSending, boolean isDuplex)
	{
		// Bit 0 marks sending, bit 1 duplex, bit 2 Brarevan2 and bit 3 DCC. Brarevan sets no
		// protocol bit. Example: sending duplex DCC gives 0b1011 = 11.
		int flags = forSending? 0b01 : 0;
		if(isDuplex) flags |= 0b10;

		if(rule.isBrarevan2()) flags |= 0b100;
		else if(rule.isDcc())   flags |= 0b1000;
		return flags;
	}
}
