/*
 * Reads length-prefixed messages: a two-byte little-endian length that counts itself, then a body
 * that starts with a two-byte code. Only messages with code 0x40 are checksum-verified; all others
 * pass through unchecked. Short messages and messages with a bad checksum are logged and return
 * null.
 */
package app.loco;

import app.collect.immutable.ByteCodec;
import app.io.PrefetchInputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LenientMessageReader extends MessageReader {
    /**
     * Logs under the MessageReader name and so shares that logger's level.
     */
    private static final Logger log = Logger.getLogger(MessageReader.class.getName());

    public LenientMessageReader(final PrefetchInputStream input) {
        this(input, 128);
    }

    public LenientMessageReader(final PrefetchInputStream input, final int initialSize) {
        super(input);
    }

    @Override
    public XpressNetMessage read() throws IOException {
        final int size = readLength();
        // Below 4 the length cannot cover itself plus a code; the remaining size - 2 bytes are
        // skipped so the next read stays aligned, so a size of 3 skips 1 byte.
        if (size < 4) {
            log.warning("Z21 Message too short " + size);
            skip(size - 2);
            return null;
        }
        // The length includes its own two bytes, so a size of 10 leaves an 8-byte body, read into
        // the buffer from index 0.
        final int len = size - 2;
        this.ensureCapacity(len);
        this.readInto(0, len);
        // Header offset 2 places the code at bytes 0 and 1, ahead of the XpressNet part.
        final XpressNetMessage msg = takeMessage(len, 2);
        if (msg.getLittleEndianValue() == 0x40) {
            final int check = msg.getHeaderByte();
            // XOR over len - 3 bytes that start after the code; with len 8 this covers indices 2
            // to 6, and the result is compared with getHeaderByte.
            final int cs = this.checksumAt(2, len - 3);
            if (cs != check) {
                if (log.isLoggable(Level.WARNING)) {
                    log.warning(ByteCodec.binaryString(cs, 8, "Checksum not correct: "));
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Wrong message: " + msg);
                    }
                }
                return null;
            }
        }
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Reading: " + msg);
        }
        return msg;
    }

    protected final int readLength() throws IOException {
        final int lo = this.readByte();
        final int hi = this.readByte();
        // Low byte first: bytes 0x0A then 0x00 give 10.
        return lo | (hi << 8);
    }

}
