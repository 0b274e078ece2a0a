/*
 * Reads XpressNet frames from a prefetching stream into one reusable buffer. readFrame reads an
 * optional run of prefix bytes and the header byte after them, takes the data length from the
 * header's low nibble, reads the rest and checks an XOR checksum. Subclasses use the protected
 * buffer helpers for other framings. Each message is built from the buffer through fromSlice
 * before the next read fills it again.
 */
package app.loco;

import app.io.PrefetchInputStream;
import app.station.StreamReader;
import app.station.Checksums;
import app.collect.immutable.ByteCodec;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageReader extends StreamReader<XpressNetMessage> {
    private static final Logger logger = Logger.getLogger(MessageReader.class.getName());

    /**
     * Shared by all reads; ensureCapacity grows it and nothing shrinks it.
     */
    private byte[] buf;

    public MessageReader(final PrefetchInputStream input) {
        this(input, 32);
    }

    protected MessageReader(final PrefetchInputStream input, final int initialSize) {
        super(input);
        this.buf = new byte[initialSize];
    }

    protected final void ensureCapacity(final int newSize) {
        final byte[] buf = this.buf;
        int size = buf.length;
        if (newSize <= size) {
            return;
        }
        // Doubles until the request fits: a 32-byte buffer asked for 100 becomes 64 and then 128.
        // The new array does not keep the old contents, so grow it before reading a message, not
        // partway through one.
        do {
            size <<= 1;
        } while (newSize > size);
        this.buf = new byte[size];
    }

    protected final XpressNetMessage takeMessage(final int length, final int offset) {
        return XpressNetMessage.fromSlice(buf, 0, length, offset);
    }

    protected final int byteAt(final int index) {
        // Masking reads the byte as unsigned, 0 to 255.
        return buf[index] & 255;
    }

    protected final int checksumAt(final int offset, final int length) {
        int cs = Checksums.xor(buf, offset, length);
        // Masked to one unsigned byte so it compares directly with a byte read from the message.
        return cs & 255;
    }

    protected final void readInto(final int offset, final int len) throws IOException {
        readFully(buf, offset, len);
    }

    @Override
    public XpressNetMessage read() throws IOException {
        return readFrame(0);
    }

    public final XpressNetMessage readFrame(final int offset) throws IOException {
        // Reads the prefix bytes and then the header byte at index offset.
        readInto(0, offset + 1);
        // Low nibble plus one, so header 0x63 gives 4 and the length ranges from 1 to 16.
        final int len = (byteAt(offset) & 15) + 1;
        readInto(offset + 1, len);
        // With offset 0 and len 4, bytes 0 to 4 have been read, the XOR covers bytes 0 to 3, and
        // the message spans 5 bytes.
        final int cs = checksumAt(offset, len);
        final XpressNetMessage msg = takeMessage(offset + len + 1, offset);
        if (cs != msg.getHeaderByte()) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(ByteCodec.binaryString(cs, 8, "Checksum not correct: "));
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Wrong message: " + msg);
                }
            }
            // A mismatch yields null rather than an exception, so callers must cope with a null
            // frame.
            return null;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Reading: " + msg);
        }
        return msg;
    }

}
