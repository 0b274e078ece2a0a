/*
 * Reads OC32 frames from a prefetching stream. It syncs on the next byte with the high bit clear
 * and takes the frame length from the low bits of the second byte. It reads the rest into a shared
 * buffer and checks a 7-bit sum over the whole frame. It returns a copied Message when the sum is
 * correct, and logs and returns null when it is not.
 */
package accessory.pm32;

import app.collect.immutable.ByteCodec;
import app.io.PrefetchInputStream;
import app.station.Checksums;
import app.station.StreamReader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Oc32Reader extends StreamReader<Message> {
    private static final Logger LOG = Logger.getLogger(Oc32Reader.class.getName());
    
    /**
     * Reused by every read call. The largest frame is 15 + 1 payload bytes plus header, data and
     * checksum bytes, which is 19, so 20 bytes always fit.
     */
    private final byte[] buffer = new byte[20];

    public Oc32Reader(PrefetchInputStream input) {
        super(input);
    }

    @Override
    public Message read() throws IOException {
        // skip bytes until one with the high bit clear starts a message
        int header;
        for ( ; ; ) {
            header = readByte();
            if ((header & 0x80) == 0) {
                break;
            }
        }
        int data = readByte();
        buffer[0] = (byte) header;
        buffer[1] = (byte) data;
        // Example: data byte 0x13 gives 3, and bit 0x10 adds 1, so length is 4. readFully then
        // fetches 5 bytes (payload plus checksum) from offset 2, and size is 7.
        int length = data & 0x0f;
        if ((data & 0x10) != 0) {
            length++;
        }
        readFully(buffer, 2, length + 1);
        int size = length + 3;
        byte checksum = Checksums.sum(buffer, 0, size);
        // Only the low seven bits of the sum must be zero, so the high bit of the sum is ignored.
        if ((checksum & 0x7f) != 0) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning(ByteCodec.binaryString(checksum, 8, "Checksum not correct: "));
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine(ByteCodec.hexStringJoined(buffer, 0, size, "Wrong OC32 message: ", " "));
                }
            }
            return null;
        }
        // The frame is copied out because the buffer is overwritten by the next read.
        return Message.copyOf(buffer, 0, size);
    }

}
