package nl.gallafen.communication.serial.network;

import app.packet.Packet;
import app.text.TextEncoding;

/**
 * A single packet for the serial network protocol.
 */
public final class SerialPacket extends Packet {

    /**
     * Byte 0 is the command code, byte 1 the connection index, and the rest is payload.
     */
    protected SerialPacket(final byte[] value) {
        super(value);
    }

    /**
     * Creates a packet of the specified type.
     */
    public static SerialPacket ofArgs(final Command command, final int connectionIndex, final int... args) {

        // Prepare header packet
        final int length = args.length;
        final byte[] bytes = new byte[2 + length];
        bytes[0] = (byte) command.getValue();
        // Stored as one byte and read back unsigned, so indexes run from 0 to 255; 256 would come
        // back as 0.
        bytes[1] = (byte) connectionIndex;

        // Copy data
        for (int i = 0; i < length; ++i) {
            // Each argument keeps only its low 8 bits: 0x1FF is sent as 0xFF.
            bytes[2 + i] = (byte) args[i];
        }

        // Return packet
        return new SerialPacket(bytes);
    }

    /**
     * Creates a connection command message.
     */
    public static SerialPacket ofCommand(final Command command, final int connectionIndex) {
        final byte[] bytes = new byte[2];
        bytes[0] = (byte) command.getValue();
        bytes[1] = (byte) connectionIndex;
        return new SerialPacket(bytes);
    }

    /**
     * Creates a data message.
     */
    public static SerialPacket ofRange(final Command command, final int connectionIndex, final byte[] data,
            final int off, final int len) {

        // Prepare packet
        final byte[] bytes = new byte[2 + len];
        bytes[0] = (byte) command.getValue();
        bytes[1] = (byte) connectionIndex;

        // Copy data
        System.arraycopy(data, off, bytes, 2, len);
        return new SerialPacket(bytes);
    }

    /**
     * Returns the argument byte at the specified position.
     */
    public int argByte(final int i) {
        // Argument positions count from the first payload byte, past the header.
        return unsignedByte(2 + i);
    }

    /**
     * Copies a packet argument into the output array.
     */
    public void copyArg(final int off, final byte[] out, final int outOff, final int len) {
        this.copyTo(2 + off, out, outOff, len);
    }

    /**
     * Returns the number of argument bytes in the packet.
     */
    public int getPayloadLength() {
        return getSize() - 2;
    }

    /**
     * Reads a string contained in the specified packet.
     */
    public String readString(final int i) {
        final int len = findStringLength(i);
        return readStringRange(i, len);
    }

    public String readStringRange(final int i, final int len) {
        // A start at or past the end gives zero or a negative length, and both read as an empty
        // string.
        if (len <= 0) {
            return "";
        } else {
            final byte[] data = new byte[len];
            copyArg(i, data, 0, len);
            return TextEncoding.UTF8.decode(data);
        }
    }

    /**
     * Returns the length of a null-terminated string value in the specified packet.
     */
    public int findStringLength(final int startArg) {
        // The returned length excludes the terminator; without one the string runs to the end of
        // the packet. Payload "ab", NUL, "c" read from 0 gives 2.
        final int safeLimit = getSize();

        // Find null terminator if present
        for (int i = 2 + startArg; i < safeLimit; ++i) {
            if (unsignedByte(i) == 0) {
                return i - (2 + startArg);
            }
        }

        // Otherwise return simple string
        return safeLimit - (2 + startArg);
    }

    /**
     * Returns the connection index of this packet.
     */
    public int connectionId() {
        return unsignedByte(1);
    }

    /**
     * Returns the command of this packet.
     */
    public Command getCommand() {
        // Codes without a mapping come back as UNKNOWN.
        return Command.fromCode(unsignedByte(0));
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        final int length = getPayloadLength();
        builder.append("Serial(");
        builder.append(length);
        builder.append(") : ");
        // Shows only the payload, starting after the two header bytes.
        appendRange(builder, 2, length);
        return builder.toString();
    }

}
