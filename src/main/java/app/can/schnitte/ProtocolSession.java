/*
 * Request and reply layer on a stream. Requests are written with a trailing carriage return, then
 * MessageReader messages are read until one matches the request type, and the request is resent
 * once the resend delay passes. Messages that arrive in between are handed to enqueue instead of
 * being dropped.
 */
package app.can.schnitte;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProtocolSession extends AbstractReadDevice<Message> {

  private static final Logger LOG = Logger.getLogger(ProtocolSession.class.getName());

  private MessageReader       reader;

  public ProtocolSession(DuplexStream stream, ErrorHandler handler, PacketListener<Message> listener) {
    super("Can-PC-Schnitte", stream, handler, listener);
    reader = new MessageReader(stream.getInput());
  }

  /**
   * REGISTER is matched by a reply text of OK rather than by type; a null reply counts as no match
   * and is not enqueued.
   */
  private boolean matchesOrSkip(Message reply, MessageType target) {
    if (reply == null)
      return false;

    if (target.matches(reply))
      return true;

    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Intermediate event: " + reply);
    }
    enqueue(reply);
    return false;
  }

  @Override
  public final void flushInput() throws IOException {
    synchronized (this) {
      // Drops at most one message that is already waiting, then runs the base flush.
      if (hasAvailable()) {
        Message msg = readMessage();
        LOG.fine("Skipped message: " + msg);
      }
    }
    super.flushInput();
  }

  @Override
  protected final synchronized Message readMessage() throws IOException {
    return reader.read();
  }

  public final synchronized Message sendAndWait(Message request) throws IOException {
    writeMessageAndFlag(request, '\r');
    MessageType type = request.getType();
    // UNKNOWN and END get no reply wait, so the caller receives null.
    if (!type.isValid()) {
      return null;
    }

    int repeats = 2;
    long resendDelay = 500;
    // With these numbers the request is resent after 500 ms and abandoned after 1000 ms, so it is
    // sent at most twice.
    long totalTimeout = Math.max(repeats * resendDelay, 1000L);

    long currentTime = System.currentTimeMillis();
    long endTime = currentTime + resendDelay;
    long stopTime = currentTime + totalTimeout;

    Message reply = readWithTimeout(endTime);
    while (!matchesOrSkip(reply, type)) {
      currentTime = System.currentTimeMillis();
      if (currentTime > stopTime) {
        LOG.warning("Total timeout on request: " + request);
        return null;
      }

      if (currentTime > endTime) {
        if (LOG.isLoggable(Level.WARNING)) {
          LOG.warning("Resending request: " + request);
        }
        writeMessageAndFlag(request, '\r');
        endTime = System.currentTimeMillis() + resendDelay;
      }

      reply = readWithTimeout(endTime);
    }
    return reply;
  }

  public final Message request(MessageType type) throws IOException {
    Message req = Message.forType(type);
    return sendAndWait(req);
  }

}
