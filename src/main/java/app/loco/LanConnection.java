/*
 * XpressNet controller whose frames carry two prefix bytes. Each outgoing message is preceded by
 * 255 and 254, and incoming frames are read with a header offset of 2. Replies whose header is
 * 255, 253 are classed as intermediate.
 */
package app.loco;

import app.packet.PacketListener;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;

public final class LanConnection extends XpressNetController {

    public LanConnection(DuplexStream stream, ErrorHandler errorHandler,
                         PacketListener<XpressNetMessage> packetConsumer) {
        super(stream, errorHandler, packetConsumer);
    }

    @Override
    protected boolean isIntermediate(final XpressNetMessage msg1, final XpressNetMessage msg2) {
        // A reply with a two-byte header of 255 then 253 is intermediate; every other reply goes
        // to the base rule.
        if (msg2 != null && msg2.getOffset() == 2) {
            return msg2.getByteAt(0) == 255 && msg2.getByteAt(1) == 253;
        } else {
            return super.isIntermediate(msg1, msg2);
        }
    }

    @Override
    protected synchronized XpressNetMessage readMessage() throws IOException {
        // Offset 2 leaves room for the two prefix bytes ahead of the XpressNet header.
        return protocolHandler.readFrame(2);
    }

    @Override
    protected synchronized void sendMessage(final XpressNetMessage msg) throws IOException {
        // Both prefix bytes go out before the base class writes the message itself.
        output.write(255);
        output.write(254);
        super.sendMessage(msg);
    }

    @Override
    public synchronized boolean sendAndCheck(final XpressNetMessage msg) throws IOException {
        // Sends, waits for a reply, and passes both to checkResult for the boolean result.
        return checkResult(msg, this.sendAndWait(msg));
    }

}
