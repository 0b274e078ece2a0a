/*
 * Turns a byte stream into checked Brivomex messages. read first skips to a byte with the top bit
 * set. It then collects the frame, whose length comes from the opcode or, for variable-length
 * opcodes, from the second byte. A byte with the top bit set inside a frame restarts framing with
 * that byte as the new opcode, so a cut-off packet is dropped rather than merged with the next.
 * Frames shorter than two bytes or with a bad XOR checksum are logged and yield null. The returned
 * message is a copy, since the buffer is reused by the next read.
 */
package app.brivomex.ib;

import app.station.Checksums;
import app.station.StreamReader;
import app.collect.immutable.ByteCodec;
import app.io.PrefetchInputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads binary Brivomex packets. Reacts on wrong packets and discards them if
 * necessary. Ignores the ACK interface.
 */
public final class BinaryFrameReader extends StreamReader<BrivoMexMessage> implements AckCapableTransport {

    private static final Logger LOG = Logger.getLogger(BinaryFrameReader.class.getName());
    /**
     * Top bit that marks an opcode byte; data bytes, including a variable length byte, have it
     * clear.
     */
    private static int newOpcodeMask = 0x80;

    /**
     * Frame buffer reused by each read; 128 bytes fits the largest length a data byte can give,
     * 127.
     */
    private final byte[] buffer = new byte[128];

    public BinaryFrameReader(PrefetchInputStream inputStream) {
        super(inputStream);
    }

    @Override
    public boolean checkAcknowledgement() {
        // The binary stream carries no separate acknowledgement line, so send in LocoConnection
        // always passes this check here.
        return true;
    }
    
    @Override
    public BrivoMexMessage read() throws IOException {
        // Sync first
        int packetType = readByte();
        while ((newOpcodeMask & packetType) == 0) {
            packetType = readByte();
        }
        
        // Start reading frame
        int length;
        loop:
        do {
            buffer[0] = (byte) packetType;
            // Two, four or six bytes by opcode bits 5-6, or 0 when the second byte gives the
            // length; e.g. 0xE7 gives 0.
            length = LocoOpcode.lengthFromCode(packetType);
            int bufPos = 1;
            if (length == 0) {
                // Variable length, the next byte holds the length
                int b = readByte();
                buffer[bufPos++] = (byte) b;
                if ((newOpcodeMask & b) != 0) {
                    packetType = b;
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning(ByteCodec.hexStringJoined(buffer, 0, bufPos,
                                "Variable message size is new opcode: ", " "));
                    }
                    // The length byte was itself an opcode, so the do-while body starts again with
                    // it as the first byte.
                    continue loop;
                }
                length = b;
            }
            // Read rest of packet until next opcode
            for (int nextPos = bufPos; nextPos < length; nextPos++) {
                int b = readByte();
                buffer[nextPos] = (byte) b;
                if ((newOpcodeMask & b) != 0) {
                    packetType = b;
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning(ByteCodec.hexStringJoined(buffer, 0, nextPos + 1,
                                "Message contains opcode: ", " "));
                    }
                    continue loop;
                }
            }
            break;
        } while (true);
        
        // Now check length and checksum
        if (length < 2) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning(ByteCodec.hexStringJoined(buffer, 0, length,
                        "Message too short: ", " "));
            }
            return null;
        }
        // The XOR over all bytes, checksum included, must be 0xFF; e.g. 0x83 followed by 0x7C
        // passes.
        int sum = 0xFF & Checksums.xor(buffer, 0, length);
        if (sum != 0xff) {
            if (LOG.isLoggable(Level.WARNING)) {
                StringBuilder buf = new StringBuilder(50 + length * 3);
                buf.append("Checksum not correct (");
                ByteCodec.appendBinary(buf, sum, 8);
                buf.append(") : Message ");
                ByteCodec.appendHexBytesJoined(buf, buffer, 0, length, " ");
                LOG.warning(buf.toString());
            }
            return null;
        }
        // Construct the message
        return BrivoMexMessage.copyOf(buffer, 0, length);
    }
    
}
