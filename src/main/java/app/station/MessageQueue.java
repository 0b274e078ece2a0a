/*
 * Builds the outgoing packets for one slot from an unbounded queue of pending entries, flipping a
 * boolean flag on every take; subclasses supply build. While the queue is paused, take passes null
 * to build, so queued entries wait.
 */
package app.station;

import app.packet.TypedPacket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MessageQueue<P extends TypedPacket, R> {

  private final int m_slot;
  private boolean m_alternate;
  private boolean m_paused;

  private final BlockingQueue<R> m_queue;

  public MessageQueue(int slot, boolean alternate) {
    m_slot = slot;
    m_alternate = alternate;
    m_queue = new LinkedBlockingQueue<>();
  }

  protected abstract P build(boolean alternate, R common);

  public final int getSlot() {
    return m_slot;
  }

  /**
   * Build the next message; while paused no queued entry is taken
   *
   * @return the built message
   */
  public synchronized final P take() {
    // build also gets null when the queue is empty, and the flag flips whether or not an entry was
    // taken.
    R common = m_paused ? null : m_queue.poll();
    P spm = build(m_alternate, common);
    m_alternate = !m_alternate;
    return spm;
  }

  public final void offer(R common) {
    try {
      // The queue is unbounded, so put does not wait for space; an interrupt restores the thread's
      // flag and the entry is dropped.
      m_queue.put(common);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public final synchronized void setPaused(boolean paused) {
    m_paused = paused;
  }
}
