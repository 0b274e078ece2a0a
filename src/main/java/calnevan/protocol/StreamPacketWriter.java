package calnevan.protocol;

import app.packet.Packet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes packets on an output stream handling packet length.
 */
public final class StreamPacketWriter implements DivergingBase {

    private final OutputStream out;

    /**
     * Instantiates a new stream packet writer.
     * 
     * @param out
     *            the output stream
     */
    public StreamPacketWriter(OutputStream out) {
        super();
        this.out = out;
    }

    @Override
    public void write(Packet packet) throws IOException {

        // Sizes below 128 take one byte. Larger sizes first take a high byte with bit 7 set: 300
        // gives 0x82, then 0x2C. The high byte carries 7 bits, covering sizes up to 16383.
        int b = packet.getSize();
        if (b >= 0x80) {
            // two byte length: high part flagged with bit 7
            int h = 0x80 | ((b >> 7) & 0x7f);
            b &= 0x7f;
            out.write(h);
        }

        out.write(b);

        packet.writeTo(out);
        // Flushed per packet so the packet is not left waiting in a buffered stream.
        out.flush();
    }

}
