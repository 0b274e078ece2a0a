/*
 * Encodes an Om32Message2 as a five-byte packet and decodes its fields for display. Byte 0 holds
 * the module's low four bits in bits 2 to 5, the repeat flag 0x40 and the fixed low bits 0x03.
 * Bytes 1 to 3 carry the command, output and parameter with the high bit forced on, and byte 4 is
 * a checksum over the first four bytes.
 */
package accessory.pm32;

import app.packet.Packet;
import app.station.Checksums;

public final class Om32Message extends Packet {
    private Om32Message(byte[] bytes) {
        super(bytes);
    }

    public static final Om32Message encode(Om32Message2 packet, boolean repeat) {
        int firstByte = 0x03;
        // Only four module bits fit, so module 17 is encoded as module 1.
        firstByte |= (packet.module() & 0x0f) << 2;
        if (repeat) {
            firstByte |= 0x40;
        }
        byte[] bytes = new byte[5];
        bytes[0] = (byte) firstByte;
        bytes[1] = (byte) (packet.command() | 0x80);
        bytes[2] = (byte) (packet.output() | 0x80);
        bytes[3] = (byte) (packet.parameter() | 0x80);
        bytes[4] = checksum(bytes, 0, 4);
        return new Om32Message(bytes);
    }

    // negated byte sum with the high bit set
    private static byte checksum(byte[] bytes, int offs, int len) {
        // This is the two's-complement negation of the sum with the high bit then forced, so every
        // byte after the first has bit 7 set.
        return (byte) (~Checksums.sum(bytes, offs, len) + 1 | 0x80);
    }

    public int getModule() {
        // The accessors mask off the high bit that encode forced on, so getOutput and getParam
        // return the 7-bit values that were sent.
        return (unsignedByte(0) >>> 2) & 0x0f;
    }

    public int getOutput() {
        return unsignedByte(2) & 0x7f;
    }

    public int getParam() {
        return unsignedByte(3) & 0x7f;
    }

    public boolean isRepeat() {
        return (unsignedByte(0) & 0x40) != 0;
    }

    @Override
    public String toString() {
        int size = getSize();
        StringBuilder buf = new StringBuilder(size * 3 + 32);
        buf.append("Message (");
        buf.append(size);
        buf.append(')');
        if (isRepeat()) {
            buf.append("R");
        }
        buf.append(", Module=");
        buf.append(getModule());
        buf.append(", Output=");
        buf.append(getOutput());
        buf.append(", Param=");
        buf.append(getParam());
        buf.append(" : ");
        appendBytes(buf, 0);
        return buf.toString();
    }

}
