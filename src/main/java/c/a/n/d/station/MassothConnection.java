/*
 * Wraps a duplex stream as a Massoth device. A MassothReader on the stream's input cuts incoming
 * bytes into MassothMessage objects, and the inherited writeMessage sends outgoing ones. request
 * and requestWithTimeout pair one write with the next read under the connection's lock, while
 * sendOnly writes and returns at once without waiting for any reply.
 */
package c.a.n.d.station;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Masoth bidirectional channel.
 *
 */
public final class MassothConnection extends AbstractReadDevice<MassothMessage> {

    private static final Logger logger = Logger.getLogger(MassothConnection.class.getName());

    private final MassothReader reader;

    public MassothConnection(DuplexStream output, ErrorHandler errorHandler,
                             PacketListener<MassothMessage> listener) {
        super("Massoth", output, errorHandler, listener);
        this.reader = new MassothReader(output.getInput());
    }

    // ---------------------------------------------------------
    //  Implementing abstract methods from AbstractReadDevice
    // ---------------------------------------------------------

    @Override
    protected final synchronized MassothMessage readMessage() throws IOException {
        // Takes the same lock as requestWithTimeout, so this read cannot run while a request sits
        // between its write and its read.
        return reader.read();
    }

    // ---------------------------------------------------------
    //  Requesting
    // ---------------------------------------------------------

    /**
     * Sends a request and waits for the response.
     *
     * @param request Command with parameters as defined in request
     * @return the response, or null on timeout or XOR error
     */
    public final MassothMessage request(MassothMessage request) throws IOException {
        // Uses a fixed timeout of 1000 milliseconds.
        return requestWithTimeout(request, 1000);
    }

    public final synchronized MassothMessage requestWithTimeout(MassothMessage request,
                                                                int timeout) throws IOException {
        writeMessage(request);
        // The relative timeout becomes an absolute deadline in milliseconds; a null result means
        // nothing arrived before that deadline.
        MassothMessage result = readWithTimeout(System.currentTimeMillis() + timeout);
        // Both a timeout and an XOR_ERROR reply are logged and give the caller null, so callers
        // cannot tell the two apart.
        if (result == null) {
            logger.warning("Timeout on request: " + request);
        } else if (result.getCommand() == MassothCommand.XOR_ERROR) {
            logger.warning("XOR error in request " + request);
            result = null;
        }
        return result;
    }

    /**
     * No reply is read here, so any response the station sends stays in the stream for the next
     * read.
     */
    public final void sendOnly(MassothMessage request) throws IOException {
        writeMessage(request);
        logger.fine("Request: " + request);
    }

}
