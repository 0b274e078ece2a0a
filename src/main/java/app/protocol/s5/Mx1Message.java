/*
 * Builds and inspects MX1 frames laid out as a sequence byte, a header byte, a command or address
 * byte, then payload and a check value. Each factory takes its sequence number from one shared
 * counter. A frame ends with either a one-byte table checksum or, for extended text frames, a
 * two-byte CRC. isResponseTo matches a reply to its request by command byte and by the echoed
 * sequence that createReply writes.
 */
package app.protocol.s5;

import app.packet.Packet;
import app.collect.immutable.ChecksumTable;
import app.collect.immutable.Crc16;

import java.util.concurrent.atomic.AtomicInteger;

public final class Mx1Message extends Packet {

    /**
     * Shared by all factories and threads; the byte cast keeps only the low 8 bits, so numbers
     * wrap from 255 to 0.
     */
    private final static AtomicInteger sequence = new AtomicInteger(0);
    public static final ChecksumTable checksum = ChecksumTable.create(0x131, 0xff);
    public static final Crc16 crc16 = new Crc16();

    private Mx1Message(final byte[] buffer) {
        super(buffer);
    }

    /**
     * Layout: sequence, header 0x10 (MX1, primary, long, not extended), command, data, then the
     * checksum over everything before it; two data values give 6 bytes.
     */
    public static Mx1Message createCommand(final Mx1Command command, final int... data) {
        final int dataLength = data.length;
        final int totalLength = dataLength + 4;
        final byte[] buffer = new byte[totalLength];
        buffer[0] = (byte) sequence.getAndIncrement();
        buffer[1] = (byte) encodeHeader(Mx1Device.MX1, ReplyMode.PRIMARY, true, false);
        buffer[2] = (byte) command.getCode();
        for (int index = 0; index < dataLength; ++index) {
            buffer[index + 3] = (byte) data[index];
        }
        buffer[totalLength - 1] = checksum.hash(buffer, 0, totalLength - 1);
        return new Mx1Message(buffer);
    }

    public static final Mx1Message fromBytes(final byte[] data, final int offset, final int length) {
        final byte[] buffer = new byte[length];
        for (int index = 0; index < length; ++index) {
            buffer[index] = data[offset + index];
        }
        return new Mx1Message(buffer);
    }

    /**
     * Layout: sequence, the original header with bit 0x80 cleared and 0x50 set, the original
     * command byte, the original sequence, data, checksum. An original header of 0x10 becomes
     * 0x50. The echoed sequence at index 3 is what isResponseTo reads for a non-extended frame.
     */
    public static Mx1Message createReply(final Mx1Message originalMessage, final int... data) {
        final int dataLength = data.length;
        final int totalLength = dataLength + 5;
        final byte[] buffer = new byte[totalLength];
        buffer[0] = (byte) sequence.getAndIncrement();
        buffer[1] = (byte) (0x50 | (originalMessage.unsignedByte(1) & 0x7f));
        buffer[2] = (byte) originalMessage.unsignedByte(2);
        buffer[3] = (byte) originalMessage.getSequence();
        for (int index = 0; index < dataLength; ++index) {
            buffer[index + 4] = (byte) data[index];
        }
        buffer[totalLength - 1] = checksum.hash(buffer, 0, totalLength - 1);
        return new Mx1Message(buffer);
    }

    /**
     * Packs flags into one byte: 0x10 for long, 0x80 for extended, the low two bits for the device
     * (MX1 0, MX8 1, MX9 2, anything else 3) and bits 0x60 for the reply mode. MX1, primary, long
     * and extended gives 0x90.
     */
    private static int encodeHeader(final Mx1Device type, final ReplyMode replyMode, final boolean isLong, final boolean isExtended) {
        int value = isLong ? 0x10 : 0x00;
        value |= isExtended ? 0x80 : 0x00;
        switch (type) {
        case MX1:
            value |= 0x00;
            break;
        case MX8:
            value |= 0x01;
            break;
        case MX9:
            value |= 0x02;
            break;
        default:
            value |= 0x03;
        }
        switch (replyMode) {
        case ACK_LEVEL1:
            value |= 0x40;
            break;
        case REPLY_LEVEL2:
            value |= 0x20;
            break;
        case ACK_LEVEL2:
            value |= 0x60;
            break;
        case PRIMARY:
        default:
            value |= 0x00;
        }
        return value;
    }

    /**
     * Same layout as createCommand, but byte 2 holds targetAddress and the header names
     * targetDevice; MX8 gives 0x11.
     */
    public static Mx1Message createAddressed(final Mx1Device targetDevice, final int targetAddress, final int... data) {
        final int dataLength = data.length;
        final int totalLength = dataLength + 4;
        final byte[] buffer = new byte[totalLength];
        buffer[0] = (byte) sequence.getAndIncrement();
        buffer[1] = (byte) encodeHeader(targetDevice, ReplyMode.PRIMARY, true, false);
        buffer[2] = (byte) targetAddress;
        for (int index = 0; index < dataLength; ++index) {
            buffer[index + 3] = (byte) data[index];
        }
        buffer[totalLength - 1] = checksum.hash(buffer, 0, totalLength - 1);
        return new Mx1Message(buffer);
    }

    /**
     * Extended layout: sequence, header 0x90, command, a byte holding 4 + dataLength, data, text,
     * then the CRC over all earlier bytes, high byte first. The buffer reserves one byte per char,
     * for a size of dataLength + textLength + 6.
     */
    public static Mx1Message createTextMessage(final Mx1Command command, final String text, final int... data) {
        final int dataLength = data.length;
        final int textLength = text.length();
        final int totalLength = dataLength + textLength + 6;
        final byte[] buffer = new byte[totalLength];
        buffer[0] = (byte) sequence.getAndIncrement();
        final int header = encodeHeader(Mx1Device.MX1, ReplyMode.PRIMARY, true, true);
        buffer[1] = (byte) header;
        buffer[2] = (byte) command.getCode();
        buffer[3] = (byte) (4 + dataLength);
        for (int index = 0; index < dataLength; ++index) {
            buffer[index + 4] = (byte) data[index];
        }
        TextEncoder.encodeInto(text, buffer, 4 + dataLength, textLength);
        final short crc = crc16.update(buffer, 0, totalLength - 2);
        buffer[totalLength - 2] = (byte) (crc >>> 8);
        buffer[totalLength - 1] = (byte) crc;
        return new Mx1Message(buffer);
    }

    public Mx1Command getCommandType() {
        return Mx1Command.fromCode(unsignedByte(2));
    }

    public Mx1Device getHeaderType() {
        switch ((unsignedByte(1) & 0x0f)) {
        case 0:
            return Mx1Device.MX1;
        case 1:
            return Mx1Device.MX8;
        case 2:
            return Mx1Device.MX9;
        default:
            return Mx1Device.UNKNOWN;
        }
    }

    public int getSequence() {
        return unsignedByte(0);
    }

    /**
     * Big-endian: bytes 0x12 0x34 give 0x1234.
     */
    public int getShortAt(final int index) {
        return (unsignedByte(index) << 8) | unsignedByte(index + 1);
    }

    public boolean isExtended() {
        return (unsignedByte(1) & 0x80) != 0;
    }

    /**
     * Compares command bytes, then the echoed sequence at index 3, or at index 4 for extended
     * frames; a null request never matches.
     */
    public boolean isResponseTo(final Mx1Message request) {
        if (request == null) {
            return false;
        }
        if (unsignedByte(2) != request.unsignedByte(2)) {
            return false;
        }
        final int responseTo = unsignedByte(isExtended() ? 4 : 3);
        return (responseTo == request.getSequence());
    }
}
