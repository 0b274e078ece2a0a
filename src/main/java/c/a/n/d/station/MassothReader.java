/*
 * Reads one Massoth frame from a prefetching input stream into a reusable buffer. It takes the
 * length from byte 0 for short frames or byte 2 for long ones, then reads the rest. For a long,
 * large-length header it also checks whether a short valid frame starts one byte later, and drops
 * the first byte if so. Every returned frame must XOR to zero; otherwise a ChecksumException is
 * thrown.
 */
package c.a.n.d.station;

import app.station.Checksums;
import app.station.StreamReader;
import app.io.ChecksumException;
import app.io.PrefetchInputStream;
import app.collect.immutable.ByteCodec;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A massoth packet reader.
 *
 */
public final class MassothReader extends StreamReader<MassothMessage> {

    private static final Logger logger = Logger.getLogger(MassothReader.class.getName());

    /**
     * Room for a 3-byte long-form header plus the largest length byte, 0xff.
     */
    private final byte[] buffer = new byte[3 + 0xff];

    public MassothReader(PrefetchInputStream source) {
        super(source);
    }

    // ---------------------------------------------------------
    //  Reading
    // ---------------------------------------------------------

    @Override
    public MassothMessage read() throws IOException {
        int c0 = readByte();
        int c1 = readByte();
        int start, remain;
        buffer[0] = (byte) c0;
        buffer[1] = (byte) c1;
        // Short form: for c0 = 0x42 the remaining data length is 0x42 >>> 5 = 2 after the two
        // header bytes.
        if ((c0 & 0x1f) != 0) {
            start = 2;
            remain = (c0 >>> 5) & 0x07;
        } else {
            // Long form: byte 2 holds the data length and is also stored as part of the frame.
            buffer[2] = (byte) (remain = readByte());
            // Realignment is tried only when the declared length exceeds 15 and c1 could itself
            // start a long-form frame, that is, its low five bits are zero.
            if (remain <= 0x0f || (c1 & 0x1f) != 0) {
                start = 3;
            } else {
                // the first byte may be stray: check whether a message starts at the second byte
                int c3 = readByte();
                buffer[3] = (byte) c3;
                // c3 would be the length byte of a frame starting at index 1; that candidate is 3
                // + c3 bytes long, from buffer[1] up to buffer[3 + c3].
                if (c3 <= 0x0f) {
                    start = 4 + readFully(buffer, 4, c3);
                    int last = start - 1;
                    // If the candidate XORs to zero, it is returned and c0 is dropped.
                    if (Checksums.xor(buffer, 1, last) == 0) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning(ByteCodec.hexString(c0, 1, "First byte (0x")
                                    + ") skipped, to align again with stream");
                        }
                        return MassothMessage.ofRange(buffer, 1, last);
                    }
                    // Otherwise the c3 bytes already read count as data of the original long
                    // frame.
                    remain -= c3;
                } else {
                    start = 4;
                }
                // One more byte, c3 itself, was already consumed beyond the 3-byte header.
                remain -= 1;
            }
        }
        // The count that readFully returns replaces remain, so the frame length reflects the bytes
        // actually read.
        remain = readFully(buffer, start, remain);
        MassothMessage result = MassothMessage.ofRange(buffer, 0, start + remain);
        // A correct frame XORs to zero because build puts the checksum of all other bytes into
        // byte 1.
        byte xor = Checksums.xor(buffer, 0, start + remain);
        if (xor != 0) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(ByteCodec.binaryString(xor, 8, "Checksum not correct: "));
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Wrong message: " + result);
                }
            }
            throw new ChecksumException();
        }
        return result;
    }

}
