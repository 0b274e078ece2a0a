/*
 * Runs one periodic task per supervised node on a single-thread scheduler, and each task hands its
 * node to the consumer given at construction. Registered entries are kept in a list keyed by
 * NodeId: adding refuses a node already present, removing cancels one entry, and clearAll cancels
 * them all, with all three synchronized on the instance. shutdown clears the entries before
 * stopping the executor. After that, the executor rejects any new task, so shutdown has to be the
 * last call made.
 */
package calnevan.protocol;

import app.collect.immutable.ListDeque;
import app.concurrent.ThreadPools;
import app.concurrent.ThreadPriority;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Watchdog {
    private static final Logger LOGGER = Logger.getLogger(Watchdog.class.getName());

    /**
     * Holds at most one entry per NodeId, as addWatchdog checks, and is guarded by the instance
     * lock.
     */
    private final ListDeque<Entry> watchdogs = ListDeque.empty();
    private final ScheduledExecutorService executor;
    private final Consumer<Node> listener;

    public Watchdog(final Consumer<Node> ping) {
        // A single thread means pings for all nodes run one after another, so a slow listener
        // delays every other node's ping.
        executor = ThreadPools.newPrioritizedSingleThreadPool("CalneVan-WatchDog", ThreadPriority.DEFAULT);
        listener = ping;
    }

    private void fire(final Node n) {
        listener.accept(n);
    }

    /**
     * Periodically passes the node to the listener, at a little less than half
     * of the given timeout.
     *
     * @param node The node to be supervised.
     * @param countdown The watchdog timeout in milliseconds.
     */
    public final synchronized void addWatchdog(final Node node, final int countdown) {
        final NodeId id = node.getUniqueId();
        if (watchdogs.anyMatch(watchdog -> watchdog.getNodeId().equals(id))) {
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Watchdog refused " + id.toShortString());
            }
            return; // already registered
        }
        // For example, countdown 1000 gives a period of 450 ms. Because scheduleAtFixedRate
        // rejects a period of zero, countdown must be at least 3.
        final int wait = countdown * 9 / 20; // a little less than half
        // Scheduling Task.
        final Runnable runnable = () -> {
            // The exception is caught because a scheduleAtFixedRate task that throws has all of
            // its later runs suppressed, which would silently end the supervision of this node.
            try {
                fire(node);
            } catch (final RuntimeException ex) {
                LOGGER.log(Level.WARNING, "Watchdog ping failed for " + id.toShortString(), ex);
            }
        };
        // An initial delay of 0 sends the first ping at once.
        final ScheduledFuture<?> next = executor.scheduleAtFixedRate(runnable, 0, wait, TimeUnit.MILLISECONDS);
        final Entry e = new Entry(id, countdown, next);
        watchdogs.add(e);
        if (LOGGER.isLoggable(Level.CONFIG)) {
            LOGGER.config("Add watchdog on " + e);
        }
    }

    public final synchronized void clearAll() {
        final int pending = watchdogs.size();
        if (0 == pending) {
            return; // nothing to do here
        }
        // Each future is cancelled before the list is cleared, because dropping an entry alone
        // would leave its task running.
        watchdogs.forEach(Entry::cancel);
        watchdogs.clear();
        if (LOGGER.isLoggable(Level.CONFIG)) {
            LOGGER.config("Watchdogs cleared: " + pending);
        }
    }

    public final synchronized void removeWatchdog(final NodeId id) {
        // Only the first matching entry is removed, and an unknown id is ignored.
        final Entry watchdog = watchdogs.removeFirstMatch(wd -> wd.getNodeId().equals(id));
        if (watchdog != null) {
            watchdog.cancel();
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Remove watchdog for " + watchdog);
            }
        }
    }

    public final void shutdown() {
        clearAll();
        if (!executor.isShutdown()) {
            executor.shutdown(); // Interrupt all idle threads.
            try {
                // Waits up to 50 ms for a ping that is already running; if it has not finished,
                // shutdownNow interrupts it.
                if (!executor.awaitTermination(50, TimeUnit.MILLISECONDS)) {
                    // forceful shutdown required !
                    executor.shutdownNow();
                }
            } catch (final InterruptedException ex) {
                // restore interrupt status
                executor.shutdownNow();
                // The interrupt flag is restored so that callers further up the stack still see
                // the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public synchronized String toString() {
        return "Watchdog: " + watchdogs.toString();
    }

    /**
     * Ties a node ID to its scheduled future. The timeout is kept only so it can appear in
     * toString.
     */
    static final class Entry {
        private final NodeId nodeId;
        private final int timeout;
        private final ScheduledFuture<?> future;

        public Entry(final NodeId id, final int countdown, final ScheduledFuture<?> f) {
            nodeId = id;
            timeout = countdown;
            future = f;
        }

        public boolean cancel() {
            // Passing false lets a ping that is already running finish rather than interrupting
            // it.
            return future.cancel(false);
        }

        public NodeId getNodeId() {
            return nodeId;
        }

        @Override
        public String toString() {
            return nodeId.toShortString() + ", timeout=" + timeout + " ms";
        }
    }
}
