/*
 * Line-based text link to the speed box. Commands go out through exchange, which holds this
 * instance's lock, resends when the box is silent and waits for a line that isValidReply accepts
 * for that command. Other lines that arrive meanwhile are passed to enqueue as events. Incoming
 * lines are read one at a time into a shared 64-byte buffer, with trailing line feeds stripped.
 */
package app.speedbox;

import app.io.PrefetchInputStream;
import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SpeedboxLink extends AbstractReadDevice<Reply>
  {
  private static final Logger logger = Logger.getLogger(SpeedboxLink.class.getName());

  /**
   * Reused for every line read; Reply.fromBytes copies out of it, and readMessage is synchronized
   * because of it.
   */
  private final byte[] buffer = new byte[64];

  //---------------------------------------------------------------------------

  public SpeedboxLink(DuplexStream stream, ErrorHandler errorHandler, PacketListener<Reply> handler)
    {
    super("Speedbox", stream, errorHandler, handler);
    }

  //---------------------------------------------------------------------------

  private static boolean isValidReply(String request, String reply)
    {
    // Result from command can be "Ok" or have other contents
    if (request.startsWith("Version"))
      {
      // A version reply must contain a dot, so "1.2" is accepted and "Ok" is not.
      return reply.contains(".");
      }

    if (request.startsWith("Scale"))
      {
      return reply.equals("Ok") ||
             reply.contains(".");
      }

    if (request.startsWith("Disconnect"))
      {
      return reply.startsWith("Disconnect");
      }

    // Measurement commands starting with M, such as Mauto, Mstop and Mcancel, accept either Ok or
    // Not free.
    if (request.startsWith("M"))
      {
      return reply.equals("Ok") || reply.equals("Not free");
      }

    // Connect, Set and Text replies must start with Ok.
    return reply.startsWith("Ok");
    }

  //---------------------------------------------------------------------------

  private synchronized Reply exchange(String command, int timeout) throws IOException
    {
    Reply request = Reply.fromText(command);
    sendMessage(request);

    long start = System.currentTimeMillis();
    // Example with timeout 1000 sent at time t: the first wait lasts until t + 1000, then comes a
    // resend and a new wait of up to 1000, until t + 2000 passes and null is returned.
    long total = (timeout << 1) + start; // maximum retry timeout is twice the parameter timeout

    // exchange() has the monitor lock for this instance and can be called from different threads.
    // It is possible that asynchronous events arrive before the response.
    while (true)
      {
      Reply response = readWithTimeout(start + timeout);

      if (response == null)
        {
        // Retry if total is not yet reached
        if (System.currentTimeMillis() >= total)
          {
          logger.warning("Total timeout (null or nack) on request " + request);
          return null;
          }

        // Silence before the total deadline leads to a resend and a fresh per-try wait.
        sendMessage(request);

        start = System.currentTimeMillis();
        continue;
        }

      if (isValidReply(command, response.toString()))
        {
        return response;
        }

      // A line that is not the answer is passed to enqueue and the per-try wait restarts, but the
      // total deadline still applies.
      enqueue(response); // intermediate event

      if (logger.isLoggable(Level.FINE))
        {
        logger.fine("Intermediate event before response " + response);
        }

      // An event has been received, reset next timeout
      start = System.currentTimeMillis();

      if (start >= total)
        {
        logger.warning("Total timeout (event) for request " + request);
        return null;
        }
      }
    }

  //---------------------------------------------------------------------------

  public boolean sendCommand(String command) throws IOException
    {
    return sendCommandTimeout(command, 1000);
    }

  //---------------------------------------------------------------------------

  public boolean sendCommandTimeout(String command, int timeout) throws IOException
    {
    // Returns false on timeout; the contents of a valid reply are discarded.
    Reply reply = exchange(command, timeout);

    if (reply == null)
      {
      logger.warning("No response for request: " + command);
      return false;
      }

    return true;
    }

  //---------------------------------------------------------------------------

  protected final synchronized void sendMessage(Reply message) throws IOException
    {
    // Prevent overlapping calls between asynchronous events and synchronous request results
    writeMessageAndFlag(message, 10);
    }

  //---------------------------------------------------------------------------

  @Override
  protected final synchronized Reply readMessage()
    {
    PrefetchInputStream stream = input;
    byte[] contents = this.buffer;

    // Reads at most 64 bytes of one line.
    int limit = stream.readLine(contents, 0, contents.length);

    // Strip trailing line feeds
    while (limit > 0 && contents[limit - 1] == '\n')
      {
      limit--;
      }

    return Reply.fromBytes(contents, 0, limit);
    }

  //---------------------------------------------------------------------------

  public Reply query(String command) throws IOException
    {
    // Returns the accepted reply, or null after the total timeout.
    return exchange(command, 1000);
    }
  }
