package app.brivomex.ib;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.MessageSink;
import app.station.StreamWriter;
import calnevan.vendor.DccPacket;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a communication link to a Brivomex bus, implementing request and
 * response handling.
 * <p>
 * Mind locking: {@code LocoConnection} synchronizes on itself.
 */
public final class LocoConnection extends AbstractReadDevice<BrivoMexMessage> {

    private static final Logger LOG = Logger.getLogger(LocoConnection.class.getName());

    /** Where requests are sent */
    private final MessageSink sender;
    /**
     * Also confirms each send after its echo, see send.
     */
    private final AckCapableTransport reader;
    private final boolean echoEnabled;

    public LocoConnection(DuplexStream connection, ErrorHandler errorHandler,
            PacketListener<BrivoMexMessage> eventReceiver, SessionMode mode) {
        super("Brivomex", connection, errorHandler, eventReceiver);
        // LBServer sessions use the text framing in both directions, all other modes binary
        // frames.
        if (mode.isLbServer()) {
            this.sender = new TextFrameWriter(connection.getOutput());
            this.reader = new TextFrameReader(connection.getInput());
        } else {
            this.sender = new StreamWriter(connection.getOutput());
            this.reader = new BinaryFrameReader(connection.getInput());
        }
        this.echoEnabled = mode.isEchoEnabled();
    }

    /**
     * Sends the message and, if it was sent and the message asks for it,
     * waits for the response.
     * 
     * @param message the message to send
     * @param delayMillis how long to wait for the response
     * @return the response or {@code null} when there is none
     * @throws IOException when sending or reading fails
     */
    private synchronized BrivoMexMessage sendAndAwait(BrivoMexMessage message,
            int delayMillis) throws IOException {
        // Stays null when sending was not verified or the message is not extended; nothing is read
        // then.
        BrivoMexMessage ack = null;
        if (send(message)) {
            if (message.isExtended()) {
                ack = awaitResponse(message, delayMillis);
            }
        }
        return ack;
    }

    private boolean matchesReply(BrivoMexMessage sent, BrivoMexMessage reply) {
        LocoOpcode requestOpcode = sent.getOpcode();
        LocoOpcode responseOpcode = reply.getOpcode();
        if (!requestOpcode.isReplyTo(responseOpcode)) {
            return false;
        }
        if (responseOpcode == LocoOpcode.LONG_ACK) {
            // A LONG_ACK names the request by its code without the high bit, e.g. 0x3F for
            // LOCO_ADDR (0xBF). Acks for other requests are not replies.
            return reply.unsignedByte(1) == (requestOpcode.getCode() & 0x7f);
        }
        return true;
    }

    private BrivoMexMessage awaitEcho(BrivoMexMessage message) throws IOException {
        // Each read waits up to 250 ms, and the message is resent after a silent window. The 1000
        // ms total is only checked between reads, so the wait can run somewhat past it.
        long timeoutLimit = 1000;
        long waitTime = 250;
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeoutLimit;

        BrivoMexMessage reply;
        while (true) {
            reply = readWithTimeout(startTime + waitTime);
            if (reply == null) {
                if (System.currentTimeMillis() >= endTime) {
                    LOG.warning("Total timeout echo of request " + message);
                    break;
                }
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.fine("Resending message " + message);
                }
                sendPacket(message);
                startTime = System.currentTimeMillis();
                continue;
            }
            // The echo is the sent message coming back equal; anything else is passed on as an
            // event.
            if (message.equals(reply)) {
                break;
            }
            enqueue(reply);
            if (LOG.isLoggable(Level.FINE)) {
                if (reply.getOpcode() != LocoOpcode.INPUT_REP) {
                    LOG.fine("Intermediate event before echo response " + reply);
                }
            }
            startTime = System.currentTimeMillis();
            if (startTime >= endTime) {
                LOG.warning("Total timeout (event) for echo request " + message);
                reply = null;
                break;
            }
        }
        return reply;
    }

    /**
     * Search for the response, other messages are handled as events.
     *
     * @param message the message that was sent
     * @param timeoutMillis how long to wait for each message
     * @return the message response or {@code null} when a timeout occurred.
     * @throws IOException when reading fails.
     */
    private BrivoMexMessage awaitResponse(BrivoMexMessage message, int timeoutMillis) throws IOException {
        BrivoMexMessage reply;
        long startTime = System.currentTimeMillis();
        while (true) {
            // The window restarts after every unrelated message, so there is no overall limit
            // while other traffic keeps arriving.
            reply = readWithTimeout(startTime + timeoutMillis);
            if (reply == null) {
                break;
            }
            if (matchesReply(message, reply)) {
                break;
            }
            // BUSY replies are dropped rather than forwarded as events.
            if (!reply.isBusy()) {
                enqueue(reply);
            } else {
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.config("Busy, " + message);
                }
            }
            startTime = System.currentTimeMillis();
        }
        return reply;
    }

    @Override
    protected final synchronized BrivoMexMessage readMessage() throws IOException {
        return reader.read();
    }

    /**
     * Send request and await response.
     * 
     * @param message the message to send
     * @return the response or {@code null}
     * @throws IOException when the message cannot be written.
     */
    public BrivoMexMessage request(BrivoMexMessage message) throws IOException {
        return sendAndAwait(message, 1000);
    }

    public int sendForAck(BrivoMexMessage message) throws IOException {
        return awaitAck(message, 1000);
    }

    /**
     * Send a message and await the ACK reply, handling intermediate messages
     * as events.
     *
     * @param message the message to send
     * @param timeoutMillis how long to wait for the reply
     * @return the value of the ACK, or -1 when no ACK was received
     * @throws IOException when sending or reading fails.
     */
    public synchronized int awaitAck(BrivoMexMessage message, int timeoutMillis) throws IOException {
        BrivoMexMessage ack = sendAndAwait(message, timeoutMillis);
        // -1 covers both no reply and a reply other than a LONG_ACK.
        if (ack == null || !ack.isLongAck()) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning("No acknowledgement:" + message);
            }
            return -1;
        }
        return ack.getAckValue(message.getOpcode());
    }

    /**
     * Synchronized handling of a request, repeated while the ACK reports
     * failure.
     *
     * @param message the message to send
     * @param timeoutMillis how long to wait for each reply
     * @return the ACK value, 0 after too many failures, 1 without reply
     * @throws IOException when sending or reading fails
     */
    public final synchronized int sendWithRetries(BrivoMexMessage message,
            int timeoutMillis) throws IOException {
        // The reply awaited by request is discarded; the loop reads further messages looking
        // for the ACK. While the ACK value is 0 it resends up to three times, so at most four
        // sends.
        request(message);

        int result;
        int retry = 0;
        long startTime = System.currentTimeMillis();
        BrivoMexMessage reply = readWithTimeout(startTime + timeoutMillis);
        while (reply != null) {
            if (reply.isLongAck()) {
                result = reply.getAckValue(message.getOpcode());
                if (result != 0) {
                    return result;
                }
                if (retry == 3) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("Request failed after " + retry + " retries: " + reply);
                    }
                    return 0;
                }
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Request failed, wait and try again: " + message);
                }
                try {
                    // wait releases this object's monitor, so other synchronized calls can run
                    // during the pause. An interrupt ends the pause early and leaves the interrupt
                    // flag set.
                    wait(250L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                request(message);
                retry++;
                startTime = System.currentTimeMillis();
            } else {
                enqueue(reply);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Intermediate event before acknowledgement " + reply);
                }
            }
            reply = readWithTimeout(startTime + timeoutMillis);
        }
        // Reached when a read times out. This also counts as success.
        return 1;
    }

    /**
     * @param packet the DCC packet to send
     * @return {@code false} when the command station is not operational
     * @throws IOException when the packet could not be written
     */
    public final synchronized boolean sendDccPacket(DccPacket packet) throws IOException {
        int result = sendForAck(BrivoMexMessage.createImmPacket(packet));
        boolean ok;
        // Any positive value counts as accepted, and 127 is not logged. 0 is reported as busy and
        // -1 (no ACK) as not supported.
        if (result > 0) {
            if (result != 127) {
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.config("DCC immediate Limited master " + result);
                }
            }
            ok = true;
        } else if (result == 0) {
            LOG.config("DCC immediate Busy");
            ok = false;
        } else {
            LOG.config("DCC immediate not supported");
            ok = false;
        }
        return ok;
    }

    protected synchronized void sendPacket(BrivoMexMessage message) throws IOException {
        sender.write(message);
    }

    /**
     * Write the message to the outgoing stream and, when echo is enabled,
     * wait for the echoed message (handling intermediate messages) and the
     * acknowledgement of the transport.
     * 
     * @param message the message to be sent
     * @return {@code false} when no echo or no acknowledgement was received.
     * @throws IOException if sending or reading fails
     */
    public synchronized boolean send(BrivoMexMessage message) throws IOException {
        sendPacket(message);
        if (echoEnabled) {
            if (awaitEcho(message) == null) {
                return false;
            }
            // Only read after the echo. The binary reader always confirms, the text reader expects
            // a SENT OK line.
            if (!reader.checkAcknowledgement()) {
                LOG.warning("No result for " + message);
                return false;
            }
        }
        return true;
    }

    @Override
    protected final boolean hasData(BrivoMexMessage message) {
        // LONG_ACK messages are never accepted here, whatever the base class decides.
        return super.hasData(message) && !message.isLongAck();
    }

}
