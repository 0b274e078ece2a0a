/*
 * Reads packets framed by a two-byte big-endian length prefix and wraps the payload, without the
 * prefix, in a DradaNixPacket.
 */
package dradanix;

import app.station.StreamReader;
import app.io.PrefetchInputStream;

import java.io.IOException;

public final class DradaNixPacketReader extends StreamReader<DradaNixPacket> {

    // ----- instance fields
    private final byte[] header = new byte[2]; // will be length field

    public DradaNixPacketReader(PrefetchInputStream in) {
        super(in);
    }

    @Override
    public DradaNixPacket read() throws IOException {
        // read length field (2 bytes, big endian)
        readFully(header, 0, 2);
        int l1 = header[0] & 255;
        int l2 = header[1] & 255;
        // E.g. bytes 0x01 0x02 give 258 bytes to read; length 0 yields an empty packet with opcode
        // UNKNOWN.
        int len = (l1 << 8) | l2;
        byte[] buf = new byte[len];
        readFully(buf, 0, len);
        return new DradaNixPacket(buf);
    }
}
