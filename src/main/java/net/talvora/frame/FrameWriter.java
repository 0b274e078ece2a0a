/*
 * Writes a packet as one frame between 0x7e bytes, escaping 0x7e and 0x7d as 0x7d plus the byte
 * XOR 0x20 (0x7e becomes 7d 5e), which FrameReader undoes. It adds no checksum of its own and
 * flushes after each frame.
 */
package net.talvora.frame;

import app.packet.Packet;
import app.station.MessageSink;

import java.io.IOException;
import java.io.OutputStream;

public final class FrameWriter implements MessageSink {

    private final OutputStream out;

    public FrameWriter(final OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(final Packet message) throws IOException {
        out.write(0x7e);

        final int length = message.getSize();
        for (int index = 0; index < length; ++index) {
            int value = message.unsignedByte(index);
            if (value == 0x7e || value == 0x7d) {
                out.write(0x7d);
                value ^= 0x20;
            }
            out.write(value);
        }

        out.write(0x7e);
        out.flush();
    }
}
