/*
 * Tracks when the CTS signal was last seen high or low, and runs one periodic checker on a private
 * single-thread executor. timerRef holds at most one scheduled task; schedule and the stop methods
 * swap it atomically and cancel whatever was there. isAsserted reads only the last high time.
 * reset and shutdown are the only calls that shut the executor down, after which schedule's
 * executor rejects new tasks.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.AtomicReferences;
import app.concurrent.ThreadPools;
import app.concurrent.ThreadPriority;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public final class CtsTimer {

    private static final Logger log = Logger.getLogger(CtsTimer.class.getName());

    private final int pollIntervalMs;

    private volatile long lastHighSignal;

    private volatile long lastLowSignal;

    private final ScheduledExecutorService executor;

    private final AtomicReference<ScheduledFuture<?>> timerRef;

    public CtsTimer(final int pollIntervalMs) {
        this.pollIntervalMs = pollIntervalMs;
        this.executor = ThreadPools.newPrioritizedSingleThreadPool("CTS timer", ThreadPriority.DEFAULT);

        this.timerRef = AtomicReferences.newEmptyReference();
    }

    /**
     * getAndSet makes the swap atomic, so two racing calls never cancel the same old task.
     * cancel(true) may interrupt a checker mid-run. Returns whether a task was replaced.
     */
    private boolean replaceTimer(final ScheduledFuture<?> replacement) {

        final ScheduledFuture<?> active = timerRef.getAndSet(replacement);

        if (active != null) {
            active.cancel(true);
            return true;
        }
        return false;
    }

    public void stopTimer() {
       replaceTimer(null);
    }

    /**
     * Records the time at which the CTS signal took the given state.
     *
     * @param ctsIsHigh the new value of the CTS signal (true = HIGH).
     */
    public void recordSignal(final boolean ctsIsHigh) {

        final long now = System.currentTimeMillis();

        if (ctsIsHigh) {
            lastHighSignal = now;
        } else {
            lastLowSignal = now;
        }
    }

    /**
     * The executor is shut down only when a task was active; with none scheduled it stays usable.
     * Both times drop to 0, so isAsserted then returns false.
     */
    public void reset() {

        if (replaceTimer(null)) {
            log.finer("Shut down CTS timer");

            if (!executor.isShutdown()) {
                executor.shutdown();
            }
        }

        lastLowSignal = 0L;
        lastHighSignal = 0L;
    }

    /**
     * A high recorded at t=1000 keeps this true until t=1499.
     */
    public boolean isAsserted() {
        final long timeSinceLastHighSignal = System.currentTimeMillis() - lastHighSignal;

        return timeSinceLastHighSignal < 500L;
    }

    /**
     * The first run starts 1 ms later, then each run waits pollIntervalMs after the previous one
     * ends. With 100 ms and a 20 ms checker, runs start about 120 ms apart.
     */
    public void schedule(final Runnable checker) {
        replaceTimer(executor.scheduleWithFixedDelay(checker, 1L, pollIntervalMs, TimeUnit.MILLISECONDS));
    }

    public void shutdown() {

        replaceTimer(null);

        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
