package app.packet;

import app.queue.LoopTask;
import app.queue.WorkerThread;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

// Writes queued packets to an output stream.
// Uses a worker thread to manage the transfer
public final class PacketWriter {
  /**
   * Packets are written in queue order by a single worker thread. Callers only enqueue.
   */
  private static final Logger logger = Logger.getLogger(PacketWriter.class.getName());

  // ======================== variables ====================================

  private final OutputStream              stream;
  private final WorkerThread              writerThread;
  private final BlockingQueue<Packet> queue;

  // ========================= lifecycle =================================

  public PacketWriter(final OutputStream stream) {
    this.stream = stream;
    // Created without a capacity bound.
    this.queue  = new LinkedBlockingQueue<Packet>();

    writerThread = new WorkerThread("Message write thread",new LoopTask() {
      @Override
      public void onFinished(boolean byCancel) {
        // On cancel, packets still queued are written out before the thread ends.
        if (byCancel) drainQueue();
      }

      @Override
      public boolean step() throws InterruptedException {
        return writeNext();
      }
    });
    writerThread.start();
  }

  public void close() {
    // Stop the writer thread and wait a bounded time for it to end.
    writerThread.interrupt2();
    // Waits at most 250 ms, so close can return while a write is still running.
    writerThread .join(250);
  }

  protected void onIoError(final IOException ex) {
    logger.warning(ex.getMessage());
  }

  // ========================= methods ===================================

  /**
   * Add outgoing packet to write queue.
   *
   * @param pkt  pkt to write
   * @return true if packet was queued, false if write queue is full
   * @see #drainQueue()
   */
  public boolean enqueue(final Packet pkt) {
    return queue.offer(pkt);
  }

  // ====================== helper methods =================================

  void drainQueue() {
    try {
      Packet packet;
      while ((packet = queue.poll()) != null) packet.writeTo(stream);
      stream.flush();
      }
    catch (final IOException ex) { onIoError(ex); }
  }

  /**
   * Wait for packet in queue, pull it and write it.
   *
   * @throws InterruptedException if thread is interrupted while waiting
   */
  protected boolean writeNext() throws InterruptedException {
    try {
      // daisy chain some write operations
      Packet packet = queue.take();
      OutputStream stream = this.stream;
      do {
        packet.writeTo(stream);
        packet = queue.poll();
        } 
      while (packet != null);
      stream.flush();
      return true;
      }
    catch (final IOException ex) {
      onIoError(ex);
      // Returned to the loop task after an I/O error; true after a successful batch.
      return false;
      }
  }
}
