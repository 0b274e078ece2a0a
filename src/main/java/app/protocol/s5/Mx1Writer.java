package app.protocol.s5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes MX1 frames: SOH SOH, the message bytes with a DLE before each SOH, EOT or DLE, then EOT.
 */
public final class Mx1Writer {

    private final OutputStream out;

    public Mx1Writer(final OutputStream out) {
        this.out = out;
    }

    public void write(final Mx1Message message) throws IOException {
        final byte[] data = message.getBytes();
        final ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length * 2 + 3);
        frame.write(Mx1Reader.SOH);
        frame.write(Mx1Reader.SOH);
        for (final byte d : data) {
            final int b = d & 0xFF;
            if (b == Mx1Reader.SOH || b == Mx1Reader.EOT || b == Mx1Reader.DLE) {
                frame.write(Mx1Reader.DLE);
            }
            frame.write(b);
        }
        frame.write(Mx1Reader.EOT);
        frame.writeTo(out);
        out.flush();
    }
}
