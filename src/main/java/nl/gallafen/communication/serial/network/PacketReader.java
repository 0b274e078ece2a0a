package nl.gallafen.communication.serial.network;

/**
 * Reads a packet into natural data types.
 */
public final class PacketReader {

    private final SerialPacket packet;
    /**
     * Offset into the payload, past the two header bytes.
     */
    private int position = 0;

    public PacketReader(final SerialPacket packet) {
        this.packet = packet;
    }

    /**
     * Returns the current argument byte and increments the position.
     */
    public int nextArg() {
        return this.packet.argByte(position++);
    }

    /**
     * Reads the next string value in the packet.
     */
    public String nextString() {
        final int position = this.position;
        final int length = packet.findStringLength(position);
        if (length == 0) {
            this.position++;
            return "";
        } else {
            // Skips the terminator too: "COM3" followed by NUL, read at position 0, leaves
            // position at 5.
            this.position += length + 1; // string + null terminator
            return packet.readStringRange(position, length);
        }
    }

}
