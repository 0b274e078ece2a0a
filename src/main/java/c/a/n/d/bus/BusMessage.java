/*
 * A packet of raw bytes tagged with the bus it belongs to. The first byte holds a 7-bit address
 * with its MSB used as the write flag, and the second byte is usually the value. The factory
 * methods build the different shapes: one-byte reads, address/value pairs, longer messages, and
 * three-byte messages whose last byte carries the bus with the MSB set. That last shape is what
 * hasExtendedFlag detects, and BusEventManager treats it as an unsolicited event rather than a
 * reply.
 */
package c.a.n.d.bus;

import app.packet.Packet;
import app.collect.immutable.ByteCodec;

public final class BusMessage extends Packet {
    private final byte bus;


    protected BusMessage(int bus, byte[] data) {
        super(data);
        // The bus is kept as a byte, so numbers above 127 come back negative from getBus (200
        // becomes -56); the decoder's -1 for an unknown bus is kept as -1.
        this.bus = (byte) bus;
    }


    public static BusMessage newShort(int bus, int address)
    {
        // Masking to seven bits clears the write flag, making this a read request.
        byte[] data = { (byte) (address & 0x7F) };
        return new BusMessage(bus, data);
    }


    public static BusMessage newPair(int bus, int address, int value) {
        byte[] data = { encodeAddress(address), (byte) value };
        return new BusMessage(bus, data);
    }


    public static BusMessage newMessage(int bus, int... data) {
        final int size = data.length;
        byte[] values = new byte[size];
        if (size > 0) {
            values[0] = encodeAddress(data[0]);
            for (int i = 1; i < size; i++) {
                values[i] = (byte) data[i];
            }
        }

        return new BusMessage(bus, values);
    }


    /**
     * Example: 113 stays 0x71 with no write flag, as used by the feedback commands, while 5
     * becomes 0x85 and 126 becomes 0xFE.
     */
    private static final byte encodeAddress(int value) {
        //Apply the MSB flag to all addresses except 112..125.
        return (byte) (value > 111 && value < 126 ? value : value | 0x80);
    }


    public static BusMessage newWithValue(int bus, int opcode, int value) {
        byte[] data = { (byte) (opcode & 0x7F), (byte) value };
        return new BusMessage(bus, data);
    }


    public static BusMessage newWithOpcode(int bus, int opcode, int op1) {
        // Setting the MSB on the bus byte makes hasExtendedFlag true for these messages.
        byte[] data = { (byte) (opcode & 0x7F), (byte) op1, (byte) (bus | 0x80) };
        return new BusMessage(bus, data);
    }


    public int getBus() {
        return bus;
    }


    public int getValue() {
        return unsignedByte(1);
    }


    public boolean hasExtendedFlag() {
        //Three-byte message with the MSB set in its last byte.
        return (getSize() == 3 && (unsignedByte(2) & 0x80) != 0);
    }


    public int getAddress() {
        return unsignedByte(0) & 0x7F;
    }


    public boolean isWriteFlag() {
        return (unsignedByte(0) & 0x80) != 0;
    }


    @Override
    public String toString() {
        // Two-byte messages show their value in binary; longer ones list every byte after the
        // first, and a one-byte message shows an empty list.
        final StringBuilder s = new StringBuilder();
        s.append("Bus=").append(getBus());
        s.append(", Address=").append(getAddress());
        final int end = getSize() - 1;
        if (end == 1) {
            s.append(", Value=");
            ByteCodec.appendBinary(s, getValue(), 8);
        } else {
            s.append(", Values=");
            for (int i = 0; i < end; i++) {
                if (i > 0) {
                    s.append(", ");
                }
                s.append(unsignedByte(1 + i));
            }
        }

        if (isWriteFlag()) {
            s.append(" (W)");
        }

        return s.toString();
    }
}
