package app.layout.model2;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * This class can run actions after a delay.
 *
 * @param <T> the type of the actions
 */
public abstract class DelayedExecutor<T> implements ToggleSubject {

  private static final Logger LOG = Logger.getLogger(
      DelayedExecutor.class.getName());
  /**
   * At most one scheduled handle is kept. Replacing it resolves the old one with false.
   */
  private final AtomicReference<CancelCallback> pending = new AtomicReference<>();
  private final ToggleListener owner;
  private volatile boolean cancelled;
  private long deadline = 0L;

  /**
   * Creates a new instance.
   *
   * @param owner the listener notified when the execution finishes or is canceled, may be null
   */
  protected DelayedExecutor(ToggleListener owner) {
    this.owner = owner;
  }

  private void replacePending(CancelCallback newHandle) {
    var oldHandle = pending.getAndSet(newHandle);
    if (oldHandle != null)
      oldHandle.resolve(false);
  }

  /**
   * A cancel that arrived during a run resolves the new handle at once and reports the
   * cancellation to the owner.
   */
  final void submit(CancelCallback handle) {
    if (isCancelled()) {
      handle.resolve(false);
      cancelDelayed();
    } else {
      replacePending(handle);
    }
  }

  protected final void cancelDelayed() {
    LOG.fine(("DelayedListExecutor canceled"));
    if (owner != null)
      owner.onToggle(this, false);
  }

  /**
   * Runs a work item.
   *
   * @param x the work item to run
   * @param s the scheduler
   * @return whether the item was successful
   */
  public abstract boolean runItem(T x, TaskScheduler s);

  protected final void finish() {
    pending.set(null);
    if (owner != null)
      owner.onToggle(this, true);
  }

  /**
   * Returns the delay of the next item in milliseconds.
   *
   * @param x        the next item
   * @param previous the result of the previous item, false for the first item
   * @return the delay in milliseconds (0 = no delay)
   */
  public abstract int nextDelay(T x, boolean previous);

  /**
   * Returns the remaining delay in milliseconds.
   *
   * @return the remaining delay in milliseconds (0 = no delay)
   */
  public final synchronized int remainingDelay() {
    // Returns 0 while no deadline was set. It turns negative once the deadline has passed; callers
    // treat <= 0 as done.
    long now = System.currentTimeMillis();
    if (deadline == 0L)
      return 0;
    return (int) (deadline - now);
  }

  protected void reset() {
    this.cancelled = false;
  }

  public final boolean isCancelled() {
    return cancelled;
  }

  @Override
  public final void cancel() {
    // The flag is set before the handle is taken, so a running action sees it at its next check.
    cancelled = true;
    var handle = pending.getAndSet(null);
    if (handle != null)
      handle.resolve(false);
  }

  public final void extendDeadline(int delay) {
    // the deadline is stored as an absolute time, so the remaining delay
    // accounts for the time that already elapsed
    if (delay <= 0)
      return;
    // The deadline only ever moves later. A delay of 500 ms now replaces an earlier deadline but
    // not a later one.
    var deadline = System.currentTimeMillis() + delay;
    synchronized (this) {
      if (deadline > this.deadline)
        this.deadline = deadline;
    }
  }

  /**
   * An empty collection finishes without scheduling. A missing scheduler reports a cancellation.
   * reset clears an earlier cancel before new work starts.
   */
  public final void scheduleItems(TaskScheduler s, Collection<T> items) {
    int delay;
    if (items.isEmpty()) {
      finish();
      return;
    }
    if (s == null) {
      LOG.warning("No scheduler available to execute delayed items");
      cancelDelayed();
      return;
    }
    reset();
    Queue<T> queue = new ConcurrentLinkedQueue<>(items);
    delay = nextDelay(queue.peek(), false);
    Runnable action = new Runnable() {
      @Override
      public void run() {
        int delay;
        // Items run back to back while the delay is 0. After the last item the action reschedules
        // itself until the extended deadline has passed.
        do {
          var p = queue.poll();
          if (p == null) {
            finish();
            return;
          }
          boolean success = runItem(p, s);
          // Cancellation is checked after each item, so a cancel during runItem stops before the
          // next item.
          if (isCancelled()) {
            cancelDelayed();
            return;
          }
          var next = queue.peek();
          if (next == null) {
            delay = remainingDelay();
            if (delay <= 0) {
              finish();
              return;
            }
          } else {
            delay = nextDelay(next, success);
          }
        } while (delay == 0); // a delay of 0 runs the next item immediately
        var handle = s.schedule(this, delay);
        submit(handle);
      }
    };
    // post returns no handle, so the pending slot is cleared instead.
    if (delay == 0) {
      replacePending(null);
      s.post(action);
    } else {
      var handle = s.schedule(action, delay);
      replacePending(handle);
    }
  }
}
