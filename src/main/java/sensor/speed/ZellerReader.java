/*
 * Runs a dedicated high-priority thread that polls the connection and passes each chunk of raw
 * bytes to a SpeedDataListener. The thread is created in the constructor but started only by
 * flushInput, after the base flush, so flushInput must run once before any data arrives. Calling
 * it a second time would start the same Thread again, which Thread rejects. close marks the
 * connection closed and interrupts the thread.
 */
package sensor.speed;

import app.concurrent.ThreadPriority;
import app.concurrent.Threads;
import app.station.BaseConnection;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Logger;

public final class ZellerReader extends BaseConnection {

  private static final Logger LOG = Logger.getLogger(ZellerReader.class.getName());

  /**
   * Reused for every read, so the listener must use the bytes before it returns.
   */
  private final byte[] buffer = new byte[16];

  private final Thread thread;
  private final SpeedDataListener listener;

  public ZellerReader(DuplexStream connection, ErrorHandler feedback, SpeedDataListener callback) {
    super("Zeller", connection, feedback);

    this.listener = callback;
    this.thread = Threads.newPrioritizedThread("Zeller read thread", ThreadPriority.HIGH, this::readLoop);
  }

  private void readLoop() {
    int limit = buffer.length;
    while (!isClosed()) {
      try {
        // Waits up to one second; zero means no data yet, and the loop checks isClosed again.
        int count = waitForInput(1000L);
        if (count < 0) {
          LOG.fine("Waiting resulted in close");
          break;
        }
        if (count > 0) {
          // Read as an InputStream: the prefetch stream rethrows its reader's IOException.
          count = ((java.io.InputStream) input).read(buffer, 0, limit);
          listener.onData(buffer, count);
        }
      } catch (IOException e) {
        // I/O errors go to the error handler and the loop keeps running until the connection is
        // closed.
        onError(e);
      } catch (Throwable e) {
        LOG.severe("Runtime exception: " + e);
        e.printStackTrace();
      }
    }
    LOG.fine("Read thread terminates");
  }

  @Override
  public void close() {
    super.close();
    thread.interrupt();
  }

  @Override
  public void flushInput() throws IOException {
    super.flushInput();

    thread.start();
    LOG.finer("Protocol initialized");
  }
}
