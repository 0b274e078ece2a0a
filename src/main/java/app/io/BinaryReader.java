/*
 * Decodes a compact big-endian binary format from a ByteSliceInputStream: fixed-width integers,
 * variable-length integers whose first byte selects the width, tagged strings, enums by name, and
 * records built from these in a fixed order. Every read goes through readByte or readEncoded,
 * which count down an optional section length set by mark(). This lets available() and
 * skipToMarker() report or jump past the rest of a section. End of input and other I/O failures
 * are thrown as the original exception without a throws clause.
 */
package app.io;

import app.archive.Version;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.NamedValue;
import app.collect.immutable.PlatformInfo;
import app.collect.immutable.ValueLookup;
import app.collect.immutable.VmInfo;
import app.net.BuildInfo;
import app.text.TextEncoding;

import java.io.EOFException;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.logging.Logger;

public final class BinaryReader
{
	private static final byte[] EMPTY_BYTES =
		new byte[0];

	private static final Logger LOG =
		Logger.getLogger(BinaryReader.class.getName());

	private final ByteSliceInputStream input;
	/**
	 * Bytes left in the section announced by mark(); any negative value means no section is
	 * active, and consume then leaves it alone.
	 */
	private int marker = (-1);

	public BinaryReader(ByteSliceInputStream input)
		{ this.input = input; }

	/**
	 * The low four bits of head are the top bits of the length. With bit 0x40 clear one more byte
	 * follows, so head 0x81 then 0x02 gives 0x102 = 258. With 0x40 set three more bytes follow,
	 * for a 28-bit length.
	 */
	private int readLength(int head)
	{
		int value = (head & 0x0f);

		if ((head & 0x40) == 0)
			{ value <<= 8; }
		else
		{
			value <<= 24;
			value |= (readByte() << 16);
			value |= (readByte() << 8);
		}

		value |= readByte();

		return value;
	}

	private final void consume(int bytes)
		{ if (marker >= 0) { marker -= bytes; } }

	/**
	 * Rejects a negative length or one larger than the bytes the stream reports as available, so
	 * no read starts past the end.
	 */
	private int checkLength(int length)
	{
		if ((length < 0) || (length > input.available()))
			{ throw sneakyThrow(new EOFException("Length out of range: " + length)); }

		return length;
	}

	/**
	 * Returns 0..255. End of input becomes an EOFException, and any other failure is rethrown as
	 * is, both without a throws clause.
	 */
	private final int readByte()
	{
		try
		{
			final int result = input.read();

			if (result < 0)
				{ throw new EOFException(); }

			consume(1);

			return result;
		}
		catch (Throwable ex)
			{ throw sneakyThrow(ex); }
	}

	/**
	 * The head byte selects the form: 0 is the empty string and 0xff is null. Heads below 0x80 are
	 * Latin-1, with the head itself as the byte count (1 to 127). Otherwise readLength supplies
	 * the length and bits 0x30 choose the encoding.
	 */
	public final String readString()
	{
		final int head;
		final TextEncoding encoding;
		int length;
		final String result;

		if ((head = readByte()) == 0)
			{ result = ""; }
		else if (head == 0xff)
		{
			result = null;
		}
		else if ((head & 0x80) == 0)
		{
			encoding = TextEncoding.LATIN1;
			length = (head & 0x7f);
			result = readEncoded(encoding, length);
		}
		else
		{
			length = readLength(head);

			switch (head & 0x30)
			{
				case 0x00:
				{
					encoding = TextEncoding.UTF8;
					break;
				}
				case 0x10:
				{
					encoding = TextEncoding.LATIN1;
					break;
				}
				case 0x20:
				{
					encoding = TextEncoding.UTF16;
					// The length counts UTF-16 units of two bytes each, so 5 characters means 10
					// bytes.
					length <<= 1;
					break;
				}
				// Encoding bits 0x30 yield a fixed placeholder text, and no payload bytes are read
				// after the length.
				default:
				{
					result = "Unknown String";
					return result;
				}
			}

			result = readEncoded(encoding, length);
		}

		return result;
	}

	/**
	 * Length is a byte count; it is checked and charged to the section before the stream decodes
	 * it.
	 */
	public final String readEncoded(TextEncoding encoding, int length)
	{
		checkLength(length);
		consume(length);

		return input.readString(encoding, length);
	}

	/**
	 * A head of 0xxxxxxx is a value 0..127, 10xxxxxx adds one byte for 14 bits, and 110xxxxx adds
	 * three bytes for 29 bits. Exactly 0xe0 is followed by a full readInt. Any other head from
	 * 0xe1 to 0xff is its own sign-extended value, -31..-1, so 0xff reads as -1.
	 */
	public final int readVarInt()
	{
		final int head;
		int value;

		if (((head = readByte()) & 0x80) == 0)
			{ value = (head & 0x7f); }
		else if ((head & 0x40) == 0)
			{ value = ((head & 0x3f) << 8) | readByte(); }
		else if ((head & 0x20) == 0)
		{
			value = ((head & 0x1f) << 24);
			value |= (readByte() << 16);
			value |= (readByte() << 8);
			value |= readByte();
		}
		else if (head == 0xe0)
			{ value = readInt(); }
		else
			{ value = (byte) head; }

		return value;
	}
	
	/**
	 * A negative first component, such as the single byte 0xff, means no version and returns null
	 * after that one varint. Otherwise four varints are read in order.
	 */
	public Version readExtent()
	{
		final int first;
		final int second;
		final int third;
		final Version result;

		if ((first = readVarInt()) < 0)
			{ result = null; }
		else
		{
			second = readVarInt();
			third = readVarInt();

			result = Version.of(first, second, third, readVarInt());
		}

		return result;
	}

	/**
	 * Inside a marked section this is the section remainder, not the stream remainder.
	 */
	public int available()
	{
		final int result;
		int check;

		if ((check = marker) >= 0)
			{ result = check; }
		else
			{ result = input.available(); }

		return result;
	}

	/**
	 * Skips whatever part of the section mark() announced that later reads have not consumed, then
	 * clears the section. Throws when no section is active, including after a previous skip.
	 */
	public final void skipToMarker()
		throws IOException
	{
		final int marker;

		if ((marker = this.marker) < 0)
			{ throw new IOException("No marker set to skip"); }

		if (marker > 0)
			{ input.skip(marker); }

		this.marker = (-1);
	}

	/**
	 * Only the lowest bit is tested, so 0x02 reads as false.
	 */
	public final boolean readBoolean()
	{
		return (readByte() & 0x01) != 0;
	}

	public final byte readSignedByte()
		{ return (byte) readByte(); }

	/**
	 * Returns the next varint-prefixed run of bytes as its own stream and counts those bytes
	 * against the current section.
	 */
	public ByteSliceInputStream readSection()
	{
		final int count = checkLength(readVarInt());
		final ByteSliceInputStream result;

		consume(count);
		result = input.slice(count);

		return result;
	}

	/**
	 * A zero length returns one shared empty array, so callers must not write into it. The section
	 * is charged with the count actually read.
	 */
	public final byte[] readBytes()
	{
		final int length = readVarInt();
		final byte[] result;
		int read;

		if (length == 0)
			{ result = EMPTY_BYTES; }
		else
		{
			checkLength(length);
			result = new byte[length];

			read = input.read(result, 0, length);
			consume(read);
		}

		return result;
	}

	public final double readDouble()
		{ return java.lang.Double.longBitsToDouble(readLong()); }

	public final <T extends Enum<T>> T readEnum(Class<T> type)
		{ return readEnumOr(type, null); }

	/**
	 * The ordinal byte serves only the warning; the constant is resolved by name. A null or empty
	 * name gives onNone, and a name the enum lacks logs a warning and also gives onNone.
	 */
	public final <T extends Enum<T>> T readEnumOr(Class<T> type, T onNone)
	{
		final T result;

		final int index;
		final String name;

		index = readByte();
		name = readString();

		if ((name == null) || (name.length() == 0))
		{
			if (index != 0)
				{ LOG.warning("Could not read enum with ordinal " + index); }

			result = onNone;
		}
		else try
		{
			result = Enum.valueOf(type, name);
		}
		catch (IllegalArgumentException ex)
		{
			LOG.warning("Unknown value for enum " + type.getName() + " : " + name);
			return onNone;
		}

		return result;
	}

	/**
	 * The default constant also supplies the enum class to resolve against.
	 */
	public final <T extends Enum<T>> T readEnumOf(T oneOf)
		{ return readEnumOr(oneOf.getDeclaringClass(), oneOf); }

	public final <T extends ValueLookup<T>> T readTypeOf(T example)
		{ return example.fromValue(readSignedByte()); }

	/**
	 * The set arrives as one 4-byte bit mask.
	 */
	public final <T extends NamedValue<T>> BitEnumSet<T> readSet(Class<T> type)
		{ return BitEnumSet.create(readInt(), type); }

	/**
	 * Java evaluates arguments left to right, so the wire order is name, kind set, size, then
	 * modification time in epoch milliseconds.
	 */
	public FileEntry readFileEntry()
		{ return FileEntry.create(readString(), readSet(FileKind.class), readLong(), Instant.ofEpochMilli(readLong())); }

	public final float readFloat()
		{ return java.lang.Float.intBitsToFloat(readInt()); }

	/**
	 * Wire order: first string, an unused long, second string, version, date-time, another unused
	 * long, platform strings, then VM strings. Both longs must still be read to stay aligned with
	 * the next field.
	 */
	public BuildInfo readRecord()
	{
		final String
			first,
			second;
		final LocalDateTime timestamp;
		final PlatformInfo os;
		final VmInfo arch;
		final Version version;

		first = readString();
		// skipped value
		readLong();
		second = readString();
		version = readExtent();
		timestamp = readDateTime();
		// skipped value
		readLong();
		os = readFlags();
		arch = readInfo();

		return new BuildInfo(first, second, version, timestamp, os, arch);
	}

	/**
	 * Four bytes, most significant first; each readByte is 0..255, so only the first shift can set
	 * the sign.
	 */
	public final int readInt()
		{ return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte(); }

	/**
	 * Reads a big-endian value of the given width; a width of 0 gives 0 without reading. Widths
	 * above 4 shift the earliest bytes out of the int.
	 */
	public final int readUnsigned(int bytes)
	{
		int result;
		int index;

		if (bytes == 0)
			{ return 0; }

		result = readByte();

		for (index = 1; index < bytes; index++)
			{ result = (result << 8) | readByte(); }

		return result;
	}

	/**
	 * The long is seconds since the epoch, taken as UTC with no fraction.
	 */
	public LocalDateTime readDateTime()
		{ return LocalDateTime.ofEpochSecond(readLong(), 0, ZoneOffset.UTC); }

	/**
	 * The low half is masked so its sign does not spill into the high half. A high half of 1 and a
	 * low half of -1 give 0x1FFFFFFFF rather than -1.
	 */
	public final long readLong()
		{ return (((long) readInt()) << 32) | (readInt() & 0xffffffffl); }

	/**
	 * Same big-endian scheme as readUnsigned, but into a long, so up to eight bytes fit.
	 */
	public final long readVarLong(int length)
	{
		long result;
		int index;

		if (length == 0)
			{ return 0L; }

		result = readByte();

		for (index = 1; index < length; index++)
			{ result = (result << 8) | readByte(); }

		return result;
	}

	/**
	 * Reads a 4-byte section length, and later reads count down from it. The int is read before
	 * the assignment, so any earlier section is charged its four bytes and then replaced.
	 */
	public final void mark()
		{ marker = readInt(); }

	public PlatformInfo readFlags()
		{ return PlatformInfo.create(readString(), readString(), readString()); }

	public VmInfo readInfo()
		{ return VmInfo.create(readString(), readString(), readString()); }

	public final short readShort()
		{ return (short) ((readByte() << 8) | readByte()); }

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T
	{
		// The cast to T is erased, so a checked exception passes through with no declaration. The
		// RuntimeException return type lets callers write throw sneakyThrow(...) to end a branch.
		throw (T) thrown;
	}
}
