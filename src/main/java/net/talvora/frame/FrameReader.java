/*
 * Reads one frame delimited by 0x7e bytes, undoes 0x7d escaping and checks a trailing four-byte
 * checksum. The bytes then go to parseFrame, which subclasses implement to build the message type
 * M.
 */
package net.talvora.frame;

import app.station.StreamReader;
import app.io.PrefetchInputStream;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.Checksum;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FrameReader<M extends Frame> extends StreamReader<Frame> {

    private static final Logger LOG = Logger.getLogger(FrameReader.class.getName());

    /**
     * Reused for every frame and doubled when full, for example to 0x200 when the 257th byte
     * arrives. parseFrame receives this array itself, which the next read overwrites, so it must
     * copy what it keeps.
     */
    private byte[] buffer = new byte[0x100];

    public FrameReader(final PrefetchInputStream input) {
        super(input);
    }

    /**
     * Big-endian, so bytes 00 00 01 02 give 0x102.
     */
    private int readChecksum(final int offset) {
        int checksum = 0;
        for (int i = 0; i < 4; ++i) {
            final int value = buffer[offset + i] & 0xff;
            checksum = (checksum << 8) | value;
        }
        return checksum;
    }

    @Override
    public final M read() throws IOException {

        int c = readByte();
        // Only one leading 0x7e is skipped; a second one ends an empty frame at once.
        if (c == 0x7e) {
            // leading sync byte - read again
            c = readByte();
        }
        int index = 0;

        while (c != 0x7e) {

            // check if the buffer is to small
            if (index >= buffer.length) {
                final byte[] newBuffer = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, newBuffer, 0, index);
                buffer = newBuffer;

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Input buffer resized to " + newBuffer.length + "bytes");
                }
            }

            // remove escape character
            if (c == 0x7d) {
                c = readByte();
                c ^= 0x20;
            }

            // put value into buffer
            buffer[index++] = (byte) c;

            c = readByte();
        }

        // ignore empty messages
        if (index < 4) {
            LOG.warning("Message empty and ignored");
            return null;
        }

        // compute checksum
        final int checksum1 = Checksum.compute(buffer, 0, index - 4);
        final int checksum2 = readChecksum(index - 4);

        // verify checksum, drop the frame if it does not match
        if (checksum1 != checksum2) {
            if (LOG.isLoggable(Level.WARNING)) {
                final String sum1 = ByteCodec.binaryString(checksum1, 32, "Checksum not correct: ");
                final String sum2 = ByteCodec.binaryString(checksum2, 32, " / ");
                LOG.warning(sum1 + sum2);
            }
            return null;
        }

        // create message
        final M message = parseFrame(buffer, 0, index);

        return message;
    }

    public abstract M parseFrame(final byte[] buffer, final int offset, final int length);
}
