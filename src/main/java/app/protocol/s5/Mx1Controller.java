/*
 * Runs request and response exchanges over a DuplexStream through Mx1Reader and Mx1Writer.
 * requestWithTimeout sends a request and resends it on silence or NACK. Unrelated frames go to
 * enqueue, and the first frame that isResponseTo the request is returned, or null once the total
 * window has passed. sendCommand instead answers a received message with a reply built by
 * Mx1Message.createReply. All stream access is synchronized on the controller.
 */
package app.protocol.s5;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Mx1Controller extends AbstractReadDevice<Mx1Message> {

    private static final Logger LOG = Logger.getLogger(Mx1Controller.class.getName());

    private final Mx1Reader reader;
    private final Mx1Writer writer;

    public Mx1Controller(final DuplexStream duplexStream, final ErrorHandler errorHandler,
            final PacketListener<Mx1Message> eventListener) {
        super("Zimo MX1", duplexStream, errorHandler, eventListener);
        reader = new Mx1Reader(duplexStream.getInput());
        writer = new Mx1Writer(duplexStream.getOutput());
    }

    protected synchronized final void sendMessage(final Mx1Message request) throws IOException {
        writer.write(request);
    }

    /**
     * Sends a reply that echoes request's command byte and sequence, not request itself.
     */
    public synchronized final void sendCommand(final Mx1Message request, final int... data) throws IOException {
        final Mx1Message reply = Mx1Message.createReply(request, data);
        sendMessage(reply);
    }

    @Override
    protected synchronized final Mx1Message readMessage() throws IOException {
        return reader.read();
    }

    public final Mx1Message request(final Mx1Message request) throws IOException {
        return requestWithTimeout(request, 250);
    }

    public synchronized final Mx1Message requestWithTimeout(final Mx1Message request, final int timeoutMillis)
            throws IOException {
        sendMessage(request);
        final long t0 = System.currentTimeMillis();
        // The total window is twice the per-read timeout but at least 1000 ms. request() with 250
        // ms gets max(1000, 500) = 1000 ms, counted from the first send.
        final long iterationTimeout = Math.max(1000, timeoutMillis << 1);
        final long repeatTimeout = t0 + iterationTimeout;
        long nextTimeout = t0;

        while (true) {

            // read response with progressive timeout
            nextTimeout += timeoutMillis;
            final Mx1Message response = readWithTimeout(nextTimeout);

            // check for null or NACK
            if (response == null || response.getCommandType() == Mx1Command.NACK) {

                // abort repetition after the total timeout
                if (System.currentTimeMillis() >= repeatTimeout) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("Total timeout (null or nack) on request " + request);
                    }
                    return null;
                }

                // repeat send
                sendMessage(request);
                // Restarting from now gives the resent request a full timeoutMillis read, while
                // repeatTimeout, the end of the window, stays fixed.
                nextTimeout = System.currentTimeMillis();
                continue;
            }

            // response is event before the response
            if (!response.isResponseTo(request)) {
                // Unrelated messages go to the event queue and the wait restarts from now without a resend.
                // They still count against the total window.
                enqueue(response);

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Intermediate event before response " + response);
                }

                // abort repetition after the total timeout
                nextTimeout = System.currentTimeMillis();
                if (nextTimeout >= repeatTimeout) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("Total timeout (event) for request " + request);
                    }
                    return null;
                }

                continue;
            }
            return response;
        }
    }

}
