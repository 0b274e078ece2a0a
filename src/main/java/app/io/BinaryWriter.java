/*
 * Serializes values into an in-memory, growable big-endian byte array, and every writer method
 * advances one shared write position. Each primitive writer calls ensureCapacity before storing
 * bytes, and richer writers for strings, versions, paths and build headers are built from those
 * primitives. A length prefix can be reserved in two ways: by markLength and later filled by
 * patchLength, or by openLengthStream and filled when the returned stream is closed. reset rewinds
 * the writer for reuse, shrink trims an oversized buffer only while it is empty, and toByteArray
 * copies out the bytes written so far.
 */
package app.io;

import app.archive.Version;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.PlatformInfo;
import app.collect.immutable.ValueLookup;
import app.collect.immutable.VmInfo;
import app.layout.model2.ValueEnum;
import app.net.BuildInfo;

import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class BinaryWriter {
    private int position;
    /**
     * Holds the one-byte form of an ASCII string before it is copied into buffer; 128 bytes is
     * enough because writeString only tries the ASCII path for lengths below 128.
     */
    private final byte[] scratch = new byte[128];
    /**
     * Reusable char copy of the start of a string; strings longer than 256 chars take their
     * remaining chars straight from the String.
     */
    private final char[] charBuf = new char[256];
    /**
     * Offset of the 4-byte slot reserved by markLength, or -1 when no slot is waiting to be
     * patched.
     */
    private int sizeMark = -1;
    private final int defaultSize;
    private byte[] buffer;
    private final LengthPrefixedStream lengthStream;

    public BinaryWriter(int defaultSize) {
        this.defaultSize = defaultSize;
        this.buffer = new byte[defaultSize];
        lengthStream = new LengthPrefixedStream();
    }

    /**
     * Writes x with marker bits ORed into the first byte: two bytes when x is below 4096,
     * otherwise four. The short form needs a non-negative x so that x >>> 8 stays in the low four
     * bits. Example: x=300 with marker 0x20 gives 0x80|0x20|0x01 = 0xA1, then 0x2C.
     */
    private void writeTaggedInt(int x, int marker) {
        int hi;

        if (x < 4096) {
            // 2B4M HHHHHHHH LLLLLLLL
            hi = 0x80 | marker | (x >>> 8);
        } else {
            // 3B4M HHHHHHHH IIIIIIII LLLLLLLL
            writeByte(0xC0 | marker | (x >>> 24) & 0x0F);
            // writeByte keeps only the low 8 bits of each shifted value, so the bytes come out
            // most significant first.
            writeByte(x >> 16);
            hi = x >> 8;
        }

        writeByte(hi);
        writeByte(x);
    }

    /**
     * The new size is the larger of the exact need and twice the position, so a run of small
     * writes costs amortized constant time. Example: position 100, need 8, length 104 gives a new
     * array of 200. Only the written prefix is copied.
     */
    private void ensureCapacity(int capacity) {
        if (position + capacity <= buffer.length) {
            return;
        }

        byte[] bytes = new byte[Math.max(capacity + position, position * 2)];
        System.arraycopy(buffer, 0, bytes, 0, position);
        buffer = bytes;
    }

    /**
     * Returns false before writing anything if a char does not fit in one byte, so writeString can
     * fall back to the wide form; chars 0x80 to 0xFF still pass this check.
     */
    private boolean writeAsciiString(int charCount) {
        for (int i = 0; i < charCount; i++) {
            char c = charBuf[i];

            if (((c) >>> 8) != 0) {
                return false;
            }

            scratch[i] = (byte) c;
        }

        // A length of at most 127 keeps the top bit clear, unlike the 0xFF null marker and the
        // first byte of the tagged long form.
        writeByte(charCount & 0x7F);
        ensureCapacity(charCount);
        System.arraycopy(scratch, 0, buffer, position, charCount);
        position += charCount;
        return true;
    }

    /**
     * Stores whole seconds since the epoch and reads the local date-time as UTC, so any fraction
     * of a second is dropped.
     */
    public final void writeDateTime(LocalDateTime dateTime) {
        writeLong(dateTime.toEpochSecond(ZoneOffset.UTC));
    }

    public final void writeLong(long v) {
        ensureCapacity(8);
        buffer[position++] = (byte) (v >>> 56);
        buffer[position++] = (byte) (v >>> 48);
        buffer[position++] = (byte) (v >>> 40);
        buffer[position++] = (byte) (v >>> 32);
        buffer[position++] = (byte) (v >>> 24);
        buffer[position++] = (byte) (v >>> 16);
        buffer[position++] = (byte) (v >>> 8);
        buffer[position++] = (byte) (v);
    }

    /**
     * Writes the low bytesToWrite bytes of value, most significant first. Example: value 0x010203
     * with 2 bytes writes 0x02, 0x03.
     */
    public final void writeLongBytes(long value, int bytesToWrite) {
        if (bytesToWrite == 0) {
            return;
        }

        ensureCapacity(bytesToWrite);
        int shift = (bytesToWrite - 1) << 3;

        for (int i = 0; i < bytesToWrite; i++) {
            buffer[position++] = (byte) (value >>> shift);
            shift -= 8;
        }
    }

    public final void writePlatformInfo(PlatformInfo pl) {
        writeString(pl.getName());
        writeString(pl.getArchName());
        writeString(pl.getOsVersion());
    }

    public final <T extends ValueEnum<T>> void writeIdOf(BitEnumSet<T> obj) {
        writeInt(obj.getMask());
    }

    public final void writeVmInfo(VmInfo vm) {
        writeString(vm.getName());
        writeString(vm.getVersionString());
        writeString(vm.getDetail());
    }

    /**
     * The parent chain is written before the name.
     */
    public final void writePathName(PathName pathName) {
        writePath(pathName.getParent());
        writeString(pathName.getName());
    }

    public final void writeShort(int v) {
        ensureCapacity(2);
        buffer[position++] = (byte) (v >>> 8);
        buffer[position++] = (byte) (v);
    }

    /**
     * Overwrites four bytes at pos without moving position or growing the buffer, so those bytes
     * must already have been written. The top two bits are forced on, so a value up to 2^30-1
     * survives in the low 30 bits; for example, 10 is stored as 0xC000000A.
     */
    protected final void writeIntAt(int pos, int i) {
        i |= (3 << 30);
        buffer[pos++] = (byte) (i >>> 24);
        buffer[pos++] = (byte) (i >>> 16);
        buffer[pos++] = (byte) (i >>> 8);
        buffer[pos++] = (byte) i;
    }

    /**
     * Encodings: null writes 0xFF, empty writes 0, a string under 128 chars whose chars all fit in
     * one byte writes a length byte and one byte per char, and any other string writes a tagged
     * length with marker 0x20 and then two bytes per char.
     */
    public final void writeString(String v) {
        int len;

        if (v == null) {
            writeByte(0xFF);
            return;
        } else if ((len = v.length()) == 0) {
            writeByte(0);
            return;
        }

        char[] data = charBuf;
        int charCount = Math.min(data.length, len);
        v.getChars(0, charCount, data, 0);

        // The len < 128 check ensures that charBuf holds the whole string and that scratch can
        // take it.
        if (len < 128 && writeAsciiString(len)) {
            return;
        }

        // From here on, chars come first from charBuf and then, past 256, through charAt.
        writeTaggedInt(len, 0x20);

        for (int i = 0; i < charCount; i++) {
            writeChar(charBuf[i]);
        }

        for (int n = charCount; n < len; n++) {
            writeChar(v.charAt(n));
        }
    }

    /**
     * Ranges: -31 to 127 take one byte. 128 to 16383 take two bytes, with the top bit set on the
     * first. 16384 to 2^29-1 take four bytes, with the top two bits set. Below -31 or from 2^29
     * up, an 0xE0 byte is followed by the full int. Example: 200 gives 0x80, 0xC8.
     */
    public final void writeCompactInt(int x) {
        if (x >= -31) {
            if (x < 128) {
                writeByte(x);
                return;
            }

            if (x < 16384) {
                writeByte(0x80 | x >>> 8);
                writeByte(x);
                return;
            }

            if (x < (1 << 29)) {
                x |= (3 << 30);
            } else {
                writeByte(0xE0);
            }
        } else {
            writeByte(0xE0);
        }

        writeInt(x);
    }

    /**
     * A null version writes only a build value of -1 as one compact byte, while a present version
     * writes major, minor, patch and build.
     */
    public final void writeVersion(Version version) {
        int build = -1;

        if (version != null) {
            writeCompactInt(version.getMajor());
            writeCompactInt(version.getMinor());
            writeCompactInt(version.getPatch());
            build = version.getBuild();
        }

        writeCompactInt(build);
    }

    public final void reset() {
        position = 0;
        sizeMark = -1;
    }

    /**
     * Fills the slot reserved by markLength with the count of bytes written after it, then clears
     * the mark, so a second call does nothing. Example: mark at 10 and position 30 give a size of
     * 16.
     */
    public final void patchLength() {
        int mark = sizeMark;

        if (mark < 0) {
            return;
        }

        int size = position - mark - 4;
        buffer[mark++] = (byte) (size >>> 24);
        buffer[mark++] = (byte) (size >>> 16);
        buffer[mark++] = (byte) (size >>> 8);
        buffer[mark++] = (byte) (size);
        sizeMark = -1;
    }

    /**
     * Reserves four bytes at the current position; bytes written through the stream are appended,
     * and close stores their count in the slot. There is only one stream object, so opening it
     * again before close moves its start.
     */
    public final OutputStream openLengthStream() {
        lengthStream.setStart(position);
        ensureCapacity(4);
        position += 4;
        return lengthStream;
    }

    public final int size() {
        return position;
    }

    public final void markLength() {
        sizeMark = position;
        // The -1 placeholder is what patchLength later overwrites; only one mark is tracked at a
        // time.
        writeInt(-1);
    }

    public final byte[] toByteArray() {
        byte[] dst;
        int len = position;
        dst = new byte[len];

        if (len > 0) {
            System.arraycopy(buffer, 0, dst, 0, len);
        }

        return dst;
    }

    public final void shrink() {
        // The buffer is replaced only when nothing has been written, because a new array would
        // discard the data.
        if (position == 0 && buffer.length > defaultSize) {
            buffer = new byte[defaultSize];
        }
    }

    public final void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    public final void writeByte(int v) {
        ensureCapacity(1);
        buffer[position++] = (byte) v;
    }

    protected final void writeBytesRange(byte[] vector, int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(vector, offset, buffer, position, length);
        position += length;
    }

    /**
     * A null array is encoded the same as an empty one: a compact length of 0 with no bytes after
     * it.
     */
    public final void writeByteArray(byte[] array) {
        if (array != null) {
            writeByteRange(array, 0, array.length);
        } else {
            writeCompactInt(0);
        }
    }

    public final void writeByteRange(byte[] buffer, int offset, int length) {
        writeCompactInt(length);

        if (length > 0) {
            writeBytesRange(buffer, offset, length);
        }
    }

    public final void writeChar(int v) {
        ensureCapacity(2);
        buffer[position++] = (byte) (v >>> 8);
        buffer[position++] = (byte) (v);
    }

    public final void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes the ordinal as one byte and then the name; null gives two zero bytes, the same bytes
     * as ordinal 0 with an empty name.
     */
    public final void writeEnum(Enum<?> item) {
        if (item != null) {
            writeByte(item.ordinal());
            writeRawString(item.name());
        } else {
            writeByte(0);
            writeByte(0);
        }
    }

    /**
     * Writes a one-byte length and then the low byte of each char, with no null handling; the
     * string must fit in charBuf's 256 chars, and the length byte holds only values below 256.
     */
    protected final void writeRawString(String v) {
        int len = v.length();
        writeByte(len);

        if (len > 0) {
            char[] data = charBuf;
            v.getChars(0, len, data, 0);

            for (int i = 0; i < len; i++) {
                writeByte(charBuf[i]);
            }
        }
    }

    public final void writeValue(ValueLookup<?> obj) {
        writeByte(obj.getValue());
    }

    public final void writeRefId(BitEnumSet<?> obj) {
        writeInt(obj.getMask());
    }

    /**
     * The modification time is stored in epoch milliseconds, unlike the seconds that writeDateTime
     * stores.
     */
    public final void writeRecord(FileEntry record) {
        writeString(record.getName());
        writeRefId(record.getAttributes());

        writeLong(record.getSize());
        writeLong(record.getModified().toEpochMilli());
    }

    /**
     * Writes names from the leaf up to the root and ends with an empty string. Example: name b
     * with parent a writes "b", "a", "".
     */
    public final void writePath(FilePath path) {
        if (path != null) {
            writeString(path.getName());
            writePath(path.getParent());
        } else {
            writeString("");
        }
    }

    public final void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    /**
     * The field order is fixed, and two literal zero longs sit between fields.
     */
    public final void writeHeader(BuildInfo build) {
        writeString(build.getName());
        writeLong(0L);
        writeString(build.getCodename());
        writeVersion(build.getVersion());
        writeDateTime(build.getTimestamp());
        writeLong(0L);
        writePlatformInfo(build.getOs());
        writeVmInfo(build.getArch());
    }

    public final void writeInt(int v) {
        ensureCapacity(4);
        buffer[position++] = (byte) (v >>> 24);
        buffer[position++] = (byte) (v >>> 16);
        buffer[position++] = (byte) (v >>> 8);
        buffer[position++] = (byte) (v);
    }

    /**
     * The int counterpart of writeLongBytes: the low bytesToWrite bytes, most significant first.
     */
    public final void writeIntBytes(int value, int bytesToWrite) {
        if (bytesToWrite == 0) {
            return;
        }

        ensureCapacity(bytesToWrite);

        int shift = (bytesToWrite - 1) << 3;

        for (int i = 0; i < bytesToWrite; i++) {
            buffer[position++] = (byte) (value >>> shift);
            shift -= 8;
        }
    }

    /**
     * Appends to the enclosing writer and, on close, back-fills the length slot that
     * openLengthStream reserved at start.
     */
    public final class LengthPrefixedStream extends OutputStream {
        private int start;

        public void setStart(int start) {
            this.start = start;
        }

        @Override
        public void close() {
            int resultSize = size();
            // The count leaves out the four reserved bytes themselves.
            writeIntAt(start, resultSize - start - 4);
        }

        @Override
        public void write(int b) {
            writeByte(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            writeBytesRange(b, off, len);
        }
    }
}
