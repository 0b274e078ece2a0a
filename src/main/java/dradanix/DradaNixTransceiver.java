/*
 * Sends Art-Net packets over the duplex stream and reads them back through DradaNixPacketReader.
 * request writes a packet and waits for a matching reply, passing other packets on as events.
 * sendDmx stamps each DMX packet with a cycling sequence number. Both share this object's lock
 * with readMessage, so they run one at a time.
 */
package dradanix;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DradaNixTransceiver extends AbstractReadDevice<DradaNixPacket> {

    // ----- standard constants
    private static final Logger LOG = Logger.getLogger(DradaNixTransceiver.class.getName());

    // ----- instance constants
    private final int timeoutMillis = 1000; // in milliseconds

    // ----- instance fields
    private int sequence = 1; // 1..255
    private final DradaNixPacketReader reader;

    public DradaNixTransceiver(final DuplexStream stream, ErrorHandler eh, PacketListener<DradaNixPacket> eventHandler) {
        super("Art-Net", stream, eh, eventHandler);
        reader = new DradaNixPacketReader(stream.getInput());
    }

    /**
     * A reply is paired with its request by opcode alone; any other reply type never counts as an
     * answer.
     */
    private boolean isResponseTo(DradaNixPacket req, DradaNixPacket resp) {
        switch (resp.getOpCode()) {
            case POLL_REPLY:
                return req.getOpCode() == OpCode.POLL;
            case IP_PROG_REPLY:
                return req.getOpCode() == OpCode.IP_PROG;
            case FRMW_REPLY:
                return req.getOpCode() == OpCode.FRMW_MASTER;
            case DIR_REPLY:
                return req.getOpCode() == OpCode.DIR;
            default:
                return false;
        }
    }

    //#### Interface - read
    @Override
    public final synchronized DradaNixPacket readMessage() throws IOException {
        return reader.read();
    }

    //#### Interface - command send
    public final synchronized DradaNixPacket request(DradaNixPacket req) throws IOException { // sync
        writeMessage(req);
        long t1 = System.currentTimeMillis();
        // Each read waits up to one second after the last send or event, and the deadline is fixed
        // three seconds after the first send. With no answer, the request is sent at 0, 1000 and
        // 2000 ms, and null is returned at 3000 ms.
        long t0 = t1 + timeoutMillis * 3;
        while (true) {
            DradaNixPacket resp = readWithTimeout(t1 + timeoutMillis);
            if (resp == null) { // no answer yet: resend
                if (System.currentTimeMillis() >= t0) {
                    LOG.warning("Total timeout (null or nack) on request " + req);
                    return null;
                }
                writeMessage(req);
                t1 = System.currentTimeMillis();
            } else if (isResponseTo(req, resp)) {
                return resp;
            } else { // other packet: pass on as event
                // Unrelated packets are queued for the event listener rather than dropped, and the
                // one-second wait restarts.
                enqueue(resp);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Intermediate event before response " + resp);
                }
                t1 = System.currentTimeMillis();
                if (t1 >= t0) {
                    LOG.warning("Total timeout (event) for request " + req);
                    return null;
                }
            }
        }
    }

    public final synchronized void sendDmx(DradaNixPort port) throws IOException { // sequence cycles
        int seqID = sequence;
        writeMessage(DradaNixPacket.createDmx(seqID, port));
        // After 255 the next sequence is 1, never 0.
        sequence = seqID < 255 ? (seqID + 1) : 1;
    }
}
