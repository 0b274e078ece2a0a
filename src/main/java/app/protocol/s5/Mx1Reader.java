package app.protocol.s5;

import app.io.PrefetchInputStream;
import app.station.StreamReader;

import java.io.IOException;

/**
 * Reads one MX1 frame per call. A frame starts with two SOH bytes and ends with EOT; inside it a
 * DLE marks the next byte as data, so SOH, EOT and DLE can be carried.
 */
public final class Mx1Reader extends StreamReader<Mx1Message> {

    static final int SOH = 0x01;
    static final int EOT = 0x17;
    static final int DLE = 0x10;

    private final byte[] buffer = new byte[512];

    public Mx1Reader(final PrefetchInputStream input) {
        super(input);
    }

    @Override
    public Mx1Message read() throws IOException {
        int length = 0;
        boolean started = false;
        int previous = -1;
        while (true) {
            final int b = readByte();
            if (!started) {
                // wait for SOH SOH
                started = previous == SOH && b == SOH;
                previous = b;
                continue;
            }
            if (b == SOH) {
                // an unescaped SOH starts the frame again
                length = 0;
                started = false;
                previous = b;
                continue;
            }
            if (b == EOT) {
                if (length > 0) {
                    return Mx1Message.fromBytes(buffer, 0, length);
                }
                started = false;
                previous = -1;
                continue;
            }
            final int data = b == DLE ? readByte() : b;
            if (length < buffer.length) {
                buffer[length++] = (byte) data;
            }
        }
    }
}
