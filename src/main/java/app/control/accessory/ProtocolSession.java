/*
 * Runs request-reply exchanges with the LoDi hardware over a duplex stream. Each request gets a
 * fresh id from a shared counter and is written out. sendAndWait then reads until a matching ACK
 * arrives, resending on silence or BUSY and handing interleaved events to enqueue. It ignores
 * replies meant for other requests, and returns null on any other matching reply or once the
 * overall deadline passes. readMessage decodes frames through MessageReader.
 */
package app.control.accessory;

import app.codec.BaseAlphabetCodec;
import app.codec.Codecs;
import app.collect.immutable.Sleeper;
import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the functions needed by the individual LoDi station controllers.
 *
 */
public final class ProtocolSession extends AbstractReadDevice<Message> {
  private static final Logger LOG = Logger.getLogger(ProtocolSession.class.getName());
  
  private static final BaseAlphabetCodec textEncoder = Codecs.defaultCodec();

  private final AtomicInteger idCounter = new AtomicInteger(0);

  private final MessageReader reader;

  private final int timeoutMs;

  /**
   * Creates a new instance.
   *
   * @param device the device stream
   * @param h0 the error handler
   * @param pl the packet listener
   * @param delay the default timeout (ms)
   */
  public ProtocolSession(DuplexStream device, ErrorHandler h0, PacketListener<Message> pl, int delay) {
    super("LoDi", device, h0, pl);

    this.reader = new MessageReader(device.getInput());
    this.timeoutMs = delay;
  }

  private final int nextId() {
    // The counter is never reset; only its low byte travels in the packet.
    return idCounter.getAndIncrement();
  }

  private synchronized Message sendAndWait(Message request) throws IOException {
    writeMessage(request);
    long t0 = System.currentTimeMillis();
    // The overall deadline is four read timeouts after the first send, e.g. 250 ms gives 1000 ms,
    // and it stays fixed for the whole loop.
    long t1 = t0 + (timeoutMs << 2);
    while (true) {
      // keine Antwort? -> erneut senden
      Message reply = readWithTimeout(t0 + timeoutMs);
      if (reply == null) {
        if (System.currentTimeMillis() >= t1) {
          LOG.warning("Total timeout (null) on request " + request);
          return null;
        }
        // Silence before the deadline triggers a resend with the same id, so a late reply to the
        // first copy still matches.
        writeMessage(request);
      } else {
        MessageKind kind = reply.getKind();
        if (kind.isEvent()) {
          // Events that arrive while waiting are handed to enqueue instead of being returned, and
          // they do not extend the deadline.
          enqueue(reply);

          if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Intermediate event before response " + reply);
          }
          if (System.currentTimeMillis() >= t1) {
            LOG.warning("Total timeout (event) for request " + request);
            return null;
          }
        } else if (!reply.isReplyTo(request)) {
          // nicht unsere Antwort? -> IGNORE
          if (System.currentTimeMillis() >= t1) {
            LOG.warning("Total timeout (other) for request " + request);
            return null;
          }
        } else if (kind.isAck()) {
          // jap -> FERTIG
          return reply;
        } else if (!kind.isBusy()) {
          // Fehler -> NULL
          LOG.warning("Wrong request " + request);
          // A matching reply that is neither ACK nor BUSY ends the request with null; this
          // includes NACK, REQ and any unknown kind, which decodes as NACK.
          return null;
        } else {
          // beschäftigt -> erneut senden
          if (LOG.isLoggable(Level.FINE)) {
            LOG.warning("Busy, resend request " + request);
          }

          if (System.currentTimeMillis() >= t1) {
            LOG.warning("Total timeout (busy) for request " + request);
            return null;
          }
          // BUSY waits 25 ms before resending the same request.
          Sleeper.sleepMillis(25L);
          writeMessage(request);
        }
      }
      // Each following read gets one full timeout from now, while t1 keeps bounding the total.
      t0 = System.currentTimeMillis();
    }
  }

  public final Message request(Opcode opcode, int... args) throws IOException {
    Message request = Message.create(MessageKind.REQ, opcode, nextId(), args);
    return sendAndWait(request);
  }

  @Override
  public final synchronized Message readMessage() throws IOException {
    return reader.read();
  }

  public final Message requestWithText(Opcode opcode, String text, int... args) throws IOException {
    Message request =
        Message.createWithText(MessageKind.REQ, opcode, nextId(), text, textEncoder, args);
    return sendAndWait(request);
  }
}
