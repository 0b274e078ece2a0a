/*
 * Holds one Massoth frame as a byte array and parses it in place. Byte 0 marks the form: a nonzero
 * low five bits is a short-form command with the data length in its top three bits; zero low bits
 * is a long form whose length is in byte 2. Byte 1 is an XOR checksum. build creates outgoing
 * frames, ofRange wraps frames cut by the reader, and the getters all rely on getHeaderSize to
 * find where data starts.
 */
package c.a.n.d.station;

import app.packet.SizedPacket;
import app.station.Checksums;

/**
 * Represents a Massoth byte stream message or command.
 *
 */
public final class MassothMessage extends SizedPacket {

    //  +-----------+--------+--------+----- -  -  -     -      -     -
    //  | MScs0..4  | xor <- |  data0 |       data <  Mscs5..7  ..  >
    //  +-----------+--------+--------+-----  -  -     -      -     -

    private MassothMessage(byte[] data) {
        super(data);
    }

    /**
     * Copies length bytes starting at from, so the message does not share the reader's reusable
     * buffer.
     */
    public static final MassothMessage ofRange(byte[] bytes, int from, int length) {
        byte[] copy = new byte[length];
        for (int i = 0; i < length; ++i)
            copy[i] = bytes[from + i];
        return new MassothMessage(copy);
    }

    /**
     * Data values are cast to byte, so only their low eight bits are kept.
     */
    public static final MassothMessage build(MassothCommand command, int... data) {
        int offset;
        byte[] bytes;
        boolean longForm = command.isLongForm();
        int length = data.length;
        int size = length + (longForm ? 3 : 2);
        // Three length bits allow at most 7 short-form data bytes, and the long form is capped at
        // 252 here.
        if (length > (longForm ? 252 : 7)) {
            throw new IllegalArgumentException("Message size to big " + length);
        }
        else {
            if (longForm){
                offset = 3;
                bytes = new byte[size];
                bytes[0] = (byte) command.getCode();
                bytes[2] = (byte) length;
            } else {
                offset = 2;
                bytes = new byte[size];
                // Packs the length into the top three bits over the command code; for FUNCTION
                // (0x02) with 2 data bytes this gives 2 << 5 | 0x02 = 0x42, and the frame is 4
                // bytes long.
                bytes[0] = (byte) (length << 5 & 0xe0 | command.getCode() & 0x1f);
            }

            for (int i = 0; i < length; ++i)
                bytes[i + offset] = (byte) data[i];

            // Byte 1 is still zero when the XOR is taken, so storing the result there makes the
            // XOR over the whole frame zero, which is the value the reader checks for.
            bytes[1] = Checksums.xor(bytes, 0, bytes.length);

            return new MassothMessage(bytes);
        }
    }

    // ---------------------------------------------------------
    //  Getting Values
    // ---------------------------------------------------------

    public int getDataByte(int offset) {
        // The offset counts from the first data byte, after the 2- or 3-byte header.
        return unsignedByte(getHeaderSize() + offset);
    }

    public int getHeaderSize() {
        return (unsignedByte(0) & 0x1f) != 0 ? 2 : 3;
    }

    public final int getDataWord(int offset) {
        // Reads two bytes through readShortBE from the start of data plus offset.
        return readShortBE(getHeaderSize() + offset);
    }

    /**
     * Get the command type
     *
     * @return masoth command
     */
    public MassothCommand getCommand() {
        // fromCode only looks at the low five bits unless they are zero, so the length bits in a
        // short-form byte 0 do not change the command.
        return MassothCommand.fromCode(unsignedByte(0));
    }

    /**
     * Returns a textual description of the message.
     */
    @Override
    public String toString() {
        return describe(getCommand().name(), 0);
    }

    // ---------------------------------------------------------
    //  Interface methods from SizedPacket
    // ---------------------------------------------------------

    @Override
    public int getSize2() {
        // Returns the data length: for byte 0 = 0x42 this is 0x42 >>> 5 = 2; for a long form it is
        // byte 2.
        int size = unsignedByte(0);
        return (size & 0x1f) != 0 ? size >>> 5 : unsignedByte(2);
    }

}
