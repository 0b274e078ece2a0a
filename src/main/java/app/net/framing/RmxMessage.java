/*
 * Builds and reads RMX message bodies: byte 0 holds the opcode and the arguments follow. Start
 * byte, length and checksum are not part of these bytes, since the reader strips them.
 */
package app.net.framing;

import app.packet.Packet;
import calnevan.vendor.DccPacket;
import app.codec.BaseAlphabetCodec;
import app.codec.Codecs;

public final class RmxMessage extends Packet
{
	private static BaseAlphabetCodec codec = Codecs.defaultCodec();

	private RmxMessage(byte[] packet)
	{
		super(packet);
	}

	public static final RmxMessage ofOpcode(RmxOpcode opcode, int ... args)
	{
		int len = args.length + 1;
		// The body, opcode included, must fit in 255 bytes, and each argument keeps only its low 8
		// bits.
		if(len > 0xFF) throw new IllegalArgumentException("Message size to big " + len);

		byte[] array = new byte[len];
		array[0] = (byte) opcode.getCode();
		for(int i = 0; i < args.length; i++) array[i + 1] = (byte) args[i];
		return new RmxMessage(array);
	}

	public static final RmxMessage copyRange(byte[] source, int pos, int size)
	{
		byte[] array = new byte[size];
		for(int i = 0; i < size; i++) array[i] = source[pos + i];
		return new RmxMessage(array);
	}

	public static final RmxMessage ofDcc(DccPacket dcc, int multiPort)
	{
		int len = dcc.getSize();
		if(len < 2 || len > 5)
		{
			throw new IllegalArgumentException("Wrong DCC Message size " + len);
		}

		byte[] array = new byte[len + 2];
		array[0] = (byte) RmxOpcode.DIRECT.getCode();
		// Bits 4 and 5 hold the two port bits, and the low bits hold the DCC length minus 2.
		// Example: a 3-byte packet for port 1 gives 0x11 and a 5-byte message.
		array[1] = (byte) ((len - 2) | ((multiPort & 3) << 4));
		for(int i = 0; i < len; i++) array[i + 2] = (byte) dcc.unsignedByte(i);
		return new RmxMessage(array);
	}

	/** Create a message with given text inserted.
	 *
	 * <pre> 0 Opcode, args, text </pre>
	 */
	public static final RmxMessage ofText(RmxOpcode opcode, String info, int ... args)
	{
		int count = args.length, tlen = info.length();
		int len = count + 1;
		int total = len + tlen;
		// The limit counts the text by its character length, which is also the number of bytes the
		// codec is asked to write after the arguments.
		if(total > 0xFF) throw new IllegalArgumentException("Message size to big " + total);

		byte[] array = new byte[total];
		array[0] = (byte) opcode.getCode();
		for(int i = 0; i < count; i++) array[i + 1] = (byte) args[i];

		codec.encode(info, array, len, tlen, (byte) '?');
		return new RmxMessage(array);
	}

	/** @return byte argument */
	public int getArg(int index)
	{
		return unsignedByte(getDataOffset() + index);
	}

	public int getArgCount()
	{
		return getSize() - 1;
	}

	public int getDataOffset()
	{
		return 1;
	}

	/** Convert a byte range to text. */
	public String getString(int pos, int len)
	{
		return decodeText(getDataOffset() + pos, len, codec);
	}

	public int getInt(int offset)
	{
		// Offsets start at the first argument, so getInt(0) reads arguments 0 and 1; the polling
		// session compares this with the 16-bit loco address.
		return readShortBE(getDataOffset() + offset);
	}

	public RmxOpcode getOpcode()
	{
		return RmxOpcode.fromCode(unsignedByte(0));
	}

	@Override public String toString()
	{
		return describe(getOpcode().name(), 0);
	}
}
