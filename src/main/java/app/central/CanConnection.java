/*
 * Runs request and response exchanges with a CAN station over a duplex stream. A request is
 * written, then incoming messages are read until one answers it, and each other message read
 * meanwhile is passed to enqueue instead of being dropped. request does the matching and
 * resending, and requestWithFilter and requestAllUnique build on it to gather replies that span
 * several messages. The exchange methods are synchronized on this object, so only one of them
 * reads from the reader at a time.
 */
package app.central;

import app.collect.immutable.Builders;
import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CanConnection extends AbstractReadDevice<CanMessage> {
   private static final Logger LOG = Logger.getLogger(CanConnection.class.getName());
   private final CanMessageReader reader;
   private final boolean useBlockingRead;

   public CanConnection(DuplexStream stream, ErrorHandler errorHandler, PacketListener<CanMessage> packetHandler) {
      super("Marklin CAN", stream, errorHandler, packetHandler);
      reader = new CanMessageReader(stream.getInput());
      useBlockingRead = true;
   }

   /**
    * Waits for the next message the filter accepts. Each read may wait up to 500 ms, and after
    * 1000 ms from entry null is returned. Messages the filter rejects are enqueued by tryAccept.
    */
   private synchronized CanMessage readResponse(CanMessageFilter filter) throws IOException {
      long startTime = System.currentTimeMillis();
      long endTime = startTime + 1000;
      CanMessage message = readWithTimeout(startTime + 500);
      for (;;) {
         if (tryAccept(message, filter)) {
            return message;
         }
         startTime = System.currentTimeMillis();
         if (startTime >= endTime) {
            LOG.warning("Total timeout on read batch response");
            return null;
         }
         message = readWithTimeout(startTime + 500);
      }
   }

   private boolean tryAccept(CanMessage message, CanMessageFilter filter) {
      if (message != null) {
         if (filter.isAccepted(message)) {
            return true;
         }
         if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Intermediate event: " + message);
         }
         enqueue(message);
      }
      return false;
   }

   /**
    * Unlike tryAccept, this matches by isResponseTo: the first header byte must be the same, and
    * the second byte must be the request's with its response bit set.
    */
   private boolean tryMatch(CanMessage message, CanMessage request) {
      if (message != null) {
         if (message.isResponseTo(request)) {
            return true;
         }
         if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Intermediate event: " + message);
         }
         enqueue(message);
      }
      return false;
   }

   /**
    * Gives the wait in ms before a request is resent. request allows twice this in total, but
    * never less than 1000 ms, so READ_CONFIG gets 6000 ms overall and the 500 ms default gets 1000
    * ms.
    */
   private int timeoutFor(CanMessage request) {
      switch (request.getCommand()) {
         case READ_CONFIG: return 3000;
         case WRITE_CONFIG:
         case VERIFY:
         case CONFIG_REQUEST:
         case STATUS_CONFIG: return 1000;
         case BIND: return 2000;
         default: return 500;
      }
   }

   @Override
   protected final synchronized CanMessage readMessage() throws IOException {
      return reader.read();
   }

   @Override
   protected final boolean hasData(CanMessage message) {
      // Only 13-byte messages, the fixed frame size that CanMessage builds, count as carrying
      // data.
      return message != null && message.getSize() == 13;
   }

   public final synchronized CanMessage request(CanMessage request) throws IOException {
      writeMessage(request);
      // A message that is itself a response expects no reply, so it is only written.
      if (request.isResponse()) {
         return null;
      }
      int timeout = timeoutFor(request);
      long totalTimeout = Math.max(2L * timeout, 1000);
      long now = System.currentTimeMillis();
      long totalTimeTime = now + totalTimeout;
      if (useBlockingRead) {
         CanMessage message = readWithTimeout(now + timeout);
         for (;;) {
            if (tryMatch(message, request)) {
               return message;
            }
            long time = System.currentTimeMillis();
            if (time >= totalTimeTime) {
               LOG.warning("Total timeout on request: " + request);
               return null;
            }
            // Once the per-request wait passes without an answer, the request is written again and
            // the window restarts. For BIND (2000 ms, 4000 ms total), it is sent at 0 and again at
            // about 2000 ms, and null is returned at about 4000 ms.
            if (time >= now + timeout) {
               if (LOG.isLoggable(Level.WARNING)) {
                  LOG.warning("Resending request: " + request);
               }
               writeMessage(request);
               now = System.currentTimeMillis();
            }
            message = readWithTimeout(now + timeout);
         }
      } else {
         CanMessage message = readWithTimeout(totalTimeTime);
         for (;;) {
            if (tryMatch(message, request)) {
               return message;
            }
            if (System.currentTimeMillis() >= totalTimeTime) {
               LOG.warning("Total timeout on request: " + request);
               return null;
            }
            message = readWithTimeout(totalTimeTime);
         }
      }
   }

   public final boolean requestSucceeded(CanMessage message) throws IOException {
      return request(message) != null;
   }

   /**
    * Collects a reply that spans several messages. The first reply from request also goes through
    * tryAccept, which enqueues it if the filter rejects it, yet it is still checked for
    * collection. Messages are then collected as the filter allows until isStop is true, and the
    * stopping message is added too if it is collected. A null from request or a timeout in
    * readResponse ends the loop with whatever was gathered.
    */
   public final synchronized List<CanMessage> requestWithFilter(CanMessage request, CanMessageFilter filter) throws IOException {
      List<CanMessage> messages = Builders.createBuilder();
      CanMessage message = request(request);
      tryAccept(message, filter);
      while (message != null && !filter.isStop(message)) {
         if (filter.isCollected(message)) {
            messages.add(message);
         }
         message = readResponse(filter);
      }
      if (message != null && filter.isCollected(message)) {
         messages.add(message);
      }
      return messages;
   }

   /**
    * Gathers every distinct response. After each new one, reads continue within a fresh 500 ms
    * window. Non-responses are enqueued, and responses already in the list (by contains) are
    * skipped. The first new response breaks out and is added on the next pass, and the list ends
    * when a window closes with no new response.
    */
   public final synchronized List<CanMessage> requestAllUnique(CanMessage request) throws IOException {
      List<CanMessage> messages = Builders.createBuilder();
      CanMessage message = request(request);
      while (message != null) {
         long timeout = System.currentTimeMillis() + 500;
         messages.add(message);
         for (message = readWithTimeout(timeout); message != null; message = readWithTimeout(timeout)) {
            if (!message.isResponse()) {
               if (LOG.isLoggable(Level.FINE)) {
                  LOG.fine("Intermediate event: " + message);
               }
               enqueue(message);
            } else if (!messages.contains(message)) {
               break;
            } else if (LOG.isLoggable(Level.FINE)) {
               LOG.fine("Duplicate message: " + message);
            }
         }
      }
      return messages;
   }

   public final void send(CanMessage message) throws IOException {
      writeMessage(message);
   }
}
