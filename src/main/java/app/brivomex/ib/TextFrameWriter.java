/*
 * Writes each packet as one text line: the ASCII prefix, SEND by default, then the packet bytes in
 * hex and a newline, flushed so the line goes out at once.
 */
package app.brivomex.ib;

import app.packet.Packet;
import app.station.MessageSink;
import app.text.TextEncoding;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes Brivomex messages in the text form of an LBServer.
 */
public final class TextFrameWriter implements MessageSink {

    private final OutputStream out;
    private final byte[] prefix;

    public TextFrameWriter(OutputStream out) {
        this(out, "SEND ");
    }

    public TextFrameWriter(OutputStream out, String prefix) {
        this.out = out;
        // Encoded once here and written before every packet.
        this.prefix = TextEncoding.ASCII.encode(prefix);
    }

    @Override
    public void write(Packet packet) throws IOException {
        out.write(prefix);
        packet.writeHex(out, 0, packet.getSize());
        out.write('\n');
        out.flush();
    }

}
