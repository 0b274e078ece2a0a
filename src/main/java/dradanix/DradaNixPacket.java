/*
 * Wraps Art-Net packet bytes, builds poll and DMX requests on a shared header, and reads fields
 * out of received replies. The opcode is decoded once in the constructor from byte 9, so a packet
 * of 9 bytes or fewer counts as UNKNOWN.
 */
package dradanix;

import app.packet.Packet;
import app.text.TextEncoding;

public final class DradaNixPacket extends Packet {

    // ----- class fields
    private static final byte[] HEADER = {65, 114, 116, 45, 78, 101, 116, 0}; // "Art-Net",0

    // ----- instance fields
    private final OpCode opCode;

    DradaNixPacket(byte[] data) {
        super(data);
        opCode = data.length > 9 ? OpCode.fromValue4(data[9] & 255) : OpCode.UNKNOWN;
    }

    public static final DradaNixPacket createPoll(int priority, int flags) {
        // A poll is 14 bytes: header, opcode, version, then flags at 12 and priority at 13.
        byte[] buf = createHeader(OpCode.POLL, 14);
        buf[12] = (byte) flags;
        buf[13] = (byte) priority;
        return new DradaNixPacket(buf);
    }

    /**
     * len must be at least 12, since bytes up to index 11 are written; byte 10 stays zero.
     */
    private static byte[] createHeader(OpCode opCode, int len) {
        byte[] a = new byte[len];
        System.arraycopy(HEADER, 0, a, 0, 8);
        a[9] = (byte) opCode.getValue();
        a[11] = (byte) 14;
        return a;
    }

    /**
     * The data length is the port's even channel count, e.g. highest channel 7 gives 8 and a
     * 26-byte packet, while highest channel 0 gives an 18-byte packet with no data. The sequence
     * argument is the transceiver's counter, not nextSequence.
     */
    public static final DradaNixPacket createDmx(int sequence, DradaNixPort port) {
        int portAddress = port.getPortAddress();
        int i = port.nextSequence();
        byte[] buf = createHeader(OpCode.DMX, 18 + i);
        buf[12] = (byte) sequence;
        buf[13] = (byte) port.getPortIndex(); // "physical" port
        buf[14] = (byte) (portAddress & 0x00ff); // low byte of port address
        buf[15] = (byte) (portAddress >> 8); // hi byte
        buf[16] = (byte) (i >> 8);
        buf[17] = (byte) (i & 0xff); // data length (='i')
        port.copyDmxTo(buf, 18, i);
        return new DradaNixPacket(buf);
    }

    public int readLowWord(int pos) {
        return readShortBE(pos);
    }

    public int readHighWord(int pos) {
        return readShortLE(pos);
    }

    public OpCode getOpCode() {
        return opCode;
    }

    /**
     * Decodes Latin-1 text inside the n-byte field starting at start; the bounded length keeps it
     * from running past the field.
     */
    public String readString(int start, int n) {
        return decodeString(start, getStringLengthBounded(start, n + start), TextEncoding.LATIN1);
    }

    @Override
    public String toString() {
        return describe("Art-Net", 10);
    }
}
