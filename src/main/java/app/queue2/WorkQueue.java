package app.queue2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.concurrent.ThreadPriority;
import app.concurrent.Threads;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A work queue. Users add entries, which must be subclasses of QueueEntry, to the queue. The queue
 * is monitored by a worker thread, which runs until shutdown or shutdownNow.
 *
 * There is a mechanism to see whether an entry can be replaced by another entry; if so, the other
 * entry replaces it.
 *
 */
public abstract class WorkQueue<I extends QueueEntry> {

  private static final Logger logger = Logger.getLogger(WorkQueue.class.getName());

  public WorkQueue(String name) {
    this(name, ThreadPriority.DEFAULT);
  }

  protected WorkQueue(String name, ThreadPriority priority) {
    // The worker is created here but only started by the first offerFirst or offerLast.
    this.worker = Threads.newPrioritizedThread(name, priority, () -> runLoop());
    this.queue = ListDeque.empty();
  }

  /**
   * Volatile so shutdown can set it without the lock, and the worker sees it on its next check.
   */
  private volatile boolean finished;
  /**
   * Read and written only under the queue's lock.
   */
  private boolean started;
  private final Thread worker;
  private final ListDeque<I> queue;

  private synchronized ImmutableList<I> snapshot() {
    return ImmutableList.copyOfIndexed(queue);
  }

  /**
   * Returns the next item. Returns null once finished and the queue is empty, or when interrupted;
   * either ends runLoop.
   */
  private synchronized I take() {

    if (queue.size() > 1) {
      if (logger.isLoggable(Level.FINER))
        logger.finer("Queue: " + queue);
    }

    I result = queue.poll();
    // Items queued before shutdown are still handed out. The loop stops waiting only when the
    // queue is empty and finished.
    while (result == null && !isFinished()) {
      try {
        // Times out each second, so finished is rechecked even without a notify.
        wait(1000);
      } catch (InterruptedException e) {
        logger.finer(worker.getName() + " interrupted");
        return null;
      }
      result = queue.poll();
    }
    return result;
  }

  private synchronized void startWorker() {
    // A Thread can be started only once. Later offers just wake the worker waiting in take.
    if (started) {
      notifyAll();
    } else {
      worker.start();
      started = true;
    }
  }

  private void runLoop() {

    while (true) {
      I q = take();

      if (q == null) {
        break;
      }
      try {
        process(q);
      } catch (Throwable t) {
        logger.severe("Runtime exception: " + t);
        t.printStackTrace();
        continue;
      }
    }
    if (logger.isLoggable(Level.FINE))
      logger.fine(Thread.currentThread().getName() + " finished");
  }

  /**
   * Adds a queue item to the start of the queue, for handling as soon as possible: if the thing at
   * the front of the queue can be superseded by the item to add, it replaces that item,
   * otherwise the item is added at the front of the queue.
   * @param i the item to add
   *
   * @return true if accepted, false if queue has already finished
   * 
   */
  public final synchronized boolean offerFirst(I i) {
    // After shutdown, items are rejected and the worker is not restarted.
    if (isFinished()) {
      logger.severe("Cannot add to queue first, because it is finished");
      return false;
    }
    if (queue.isEmpty()) {
      queue.add(i);
    } else {
      I existing = queue.firstElement();
      // Only the front entry is checked. If it supersedes the new item, the new item takes its
      // slot instead of being added.
      if (existing.supersedes(i)) {
        queue.set(0, i);
      } else {
        queue.addFirst(i);
      }
    }
    startWorker();
    return true;
  }

  /**
   * Adds a queueable item to the end of the queue of items: if the thing at the end of the queue
   * can be superseded by the item to add, it replaces that thing, otherwise the item is added at
   * the end of the queue.
   * @param i the item to add
   *
   * @return true if accepted, false if queue has already finished
   *
   */
  public final synchronized boolean offerLast(I i) {
    if (isFinished()) {
      logger.severe("Cannot add to queue, because it is finished");
      return false;
    }
    if (queue.isEmpty()) {
      queue.add(i);
    } else {
      // Only the last entry is compared; entries further forward are never replaced.
      I existing = queue.lastElement();
      if (existing.supersedes(i)) {
        queue.set(queue.size() - 1, i);
      } else {
        queue.append(i);
      }
    }
    startWorker();
    return true;
  }

  /**
   * Waits at most millis for the worker; as with Thread.join, 0 waits without limit. An interrupt
   * is passed back to the calling thread.
   */
  public final void awaitTermination(long millis) {
    if (worker.isAlive()) {
      try {
        worker.join(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * @return a list of items removed from the queue
   */
  public final synchronized ImmutableList<I> drain() {
    // Copies under the same lock that clears, so no item is both returned and left queued.
    ImmutableList<I> result = snapshot();
    queue.clear();
    return result;
  }

  /**
   * Process a single queueable. This method is called on the worker thread
   */
  protected abstract void process(I data);

  /**
   * @return true when the queue has shut down
   */
  public final boolean isFinished() {
    return finished;
  }

  /**
   * Shuts down the queue.
   * 
   */
  public final void shutdown() {
    // Queued items are still processed, and the worker exits once the queue is empty.
    if (!finished) {
      finished = true;
      logger.fine("Shutting down queue");
      synchronized (this) {
        notifyAll();
      }
    }
  }

  /**
   * Shuts down the queue now. Also interrupts the worker thread.
   * @return remaining queued items
   */
  public final ImmutableList<I> shutdownNow() {
    // Set before drain takes the lock, so offers that get the lock afterwards are rejected rather
    // than left behind.
    finished = true;
    ImmutableList<I> result = drain();
    if (worker.isAlive()) {
      // The interrupt also reaches process if an item is being handled.
      worker.interrupt();
      logger.fine("Shutting down queue now with interrupt");
    }
    return result;
  }

  /**
   * @return a string rendering of the object
   */
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder(128);
    // Iterates a copy taken under the lock, not the live queue.
    for (I i : snapshot()) {
      i.appendTo(b);
    }
    return b.toString();
  }

}
