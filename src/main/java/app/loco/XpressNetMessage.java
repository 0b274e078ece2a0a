/*
 * Holds an XpressNet frame whose data starts at offset. Bytes before offset form a prefix that
 * getLittleEndianValue reads, the byte at offset is the opcode, and getDataByte and the other data
 * accessors index relative to offset. create builds outgoing frames from an opcode, data and a
 * trailing checksum; fromSlice and wrap build frames from received bytes.
 */
package app.loco;

import app.packet.SizedPacket;
import app.station.Checksums;

public final class XpressNetMessage extends SizedPacket {

    private final int offset;

    private XpressNetMessage(final byte[] data) {
        this(data, 0);
    }

    private XpressNetMessage(final byte[] data, final int offset) {
        super(data);
        this.offset = offset;
    }

    /**
     * Copies length bytes starting at offset into a new array, so later changes to data leave the
     * message alone; dataOffset is relative to the copy.
     */
    final static XpressNetMessage fromSlice(final byte[] data, final int offset, final int length, final int dataOffset) {
        final byte[] buffer = new byte[length];
        for (int i = 0; i < length; ++i) {
            buffer[i] = data[offset + i];
        }
        return new XpressNetMessage(buffer, dataOffset);
    }

    /**
     * Passes the caller's array to the constructor as given, with no copy here, unlike fromSlice.
     */
    final static XpressNetMessage wrap(final byte[] data, final int offset) {
        return new XpressNetMessage(data, offset);
    }

    /**
     * Writes the opcode byte, the data values cut to their low 8 bits, then the Checksums.xor
     * result over both. GET_LOCOMOTIVE (0xe3, length 3) with three values gives a 5-byte buffer
     * with the checksum at index 4. A fixed length that differs from data.length throws, while the
     * lengths -1 and -2 skip the check.
     */
    public final static XpressNetMessage create(final XpressNetOpcode opcode, final int... data) {
        final int length = data.length;
        final int baseLen = opcode.getLength();
        if (baseLen >= 0 && baseLen != length) {
            // creation fails if given data is of wrong size
            throw new IllegalArgumentException(
                    "Cannot create message of length " + baseLen + " for " + opcode.name());
        }

        final byte[] buffer = new byte[2 + length];

        buffer[0] = (byte) opcode.getCode();
        for (int i = 0; i < length; ++i) {
            buffer[i + 1] = (byte) data[i];
        }
        buffer[length + 1] = Checksums.xor(buffer, 0, length + 1);

        return new XpressNetMessage(buffer);
    }

    public int getHeaderByte() {
        return readByteFromEnd(0);
    }

    public int getDataByte(final int byteOffset) {
        return unsignedByte(offset + byteOffset);
    }

    public void copyDataTo(final int offset, final byte[] destination, final int destinationOffset, final int length) {
        copyTo(this.offset + offset, destination, destinationOffset, length);
    }

    public int getDataShort(final int byteOffset) {
        return readIntLE(offset + byteOffset);
    }

    public int getDataInt(final int byteOffset) {
        return readShortBE(offset + byteOffset);
    }

    public int getDataLong(final int byteOffset) {
        return readShortLE(offset + byteOffset);
    }

    /**
     * Returns the opcode of the message, or VENDOR if the message holds no data.
     * 
     * @return opcode
     */
    public XpressNetOpcode getOpcode() {
        return (offset == getSize() ? XpressNetOpcode.VENDOR
                : XpressNetOpcode.fromCode(unsignedByte(offset)));
    }

    /**
     * This method provides direct access to the message, ignoring the data offset.
     */
    public int getByteAt(final int byteOffset) {
        return unsignedByte(byteOffset);
    }

    /**
     * Reads the bytes in front of the data offset as a little-endian value.
     * 
     * @return the value, or 0 if there are no such bytes
     */
    public int getLittleEndianValue() {
        // Byte 0 is least significant: with offset 2 and bytes 0x34 0x12 the result is 0x1234. For
        // prefixes longer than four bytes, the highest bytes are shifted out of the int.
        int value = 0;
        int index = offset - 1;
        if (index < 0) {
            return value;
        }
        value = unsignedByte(index);
        while (index > 0) {
            value = value << 8 | (unsignedByte(--index));
        }
        return value;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return describe(getOpcode().name(), offset);
    }

    @Override
    public int getSize2() {
        return getSize() - offset;
    }

    /** The data length (getSize2). */
    public int length() {
        return getSize2();
    }
}
