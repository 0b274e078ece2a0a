/*
 * Wraps a ScheduledExecutorService behind TaskScheduler. ofSize builds a prioritized pool with the
 * given thread count, while ofName and ofNamePolicy build a single-thread pool, using the default
 * priority or the one given. Every delay and period is in milliseconds, and each scheduling call
 * wraps its ScheduledFuture in a ScheduledHandle so callers cancel through CancelCallback.
 */
package app.signal;

import app.concurrent.ThreadPools;
import app.concurrent.ThreadPriority;
import app.layout.model2.CancelCallback;
import app.layout.model2.TaskScheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ThreadScheduler implements TaskScheduler {
    private final ScheduledExecutorService executor;

    private ThreadScheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public static ThreadScheduler ofSize(String name, int size, ThreadPriority priority) {
        return new ThreadScheduler(ThreadPools.newPrioritizedPool(size, name, priority));
    }

    public static ThreadScheduler ofName(String name) {
        return ofNamePolicy(name, ThreadPriority.DEFAULT);
    }

    public static ThreadScheduler ofNamePolicy(String name, ThreadPriority priority) {
        return new ThreadScheduler(ThreadPools.newPrioritizedSingleThreadPool(name, priority));
    }

    @Override
    public void post(Runnable task) {
        executor.execute(task);
    }

    @Override
    public void shutdown() {
        // Delegates to ThreadPools.shutdownAndAwait, passing 5000 as the wait limit.
        ThreadPools.shutdownAndAwait(executor, 5000);
    }

    @Override
    public CancelCallback scheduleAtFixedRate(Runnable task, long initialDelay, long period) {
        // Fixed rate measures each period from the start of the previous run; if a run throws,
        // later runs are suppressed.
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
        return new ScheduledHandle(future);
    }

    @Override
    public CancelCallback scheduleWithFixedDelay(Runnable task, long initialDelay, long delay) {
        // Here the delay is counted from the end of each run, so a slow run pushes back the next
        // one.
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, initialDelay, delay, TimeUnit.MILLISECONDS);
        return new ScheduledHandle(future);
    }

    @Override
    public CancelCallback schedule(Runnable task, long delay) {
        ScheduledFuture<?> future = executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        return new ScheduledHandle(future);
    }

    static final class ScheduledHandle implements CancelCallback {
        private final ScheduledFuture<?> future;

        public ScheduledHandle(ScheduledFuture<?> future) {
            this.future = future;
        }

        @Override
        public boolean resolve(boolean mayInterrupt) {
            // Returns Future.cancel's result, which is false once the task has completed or been
            // cancelled; true for mayInterrupt interrupts a run in progress.
            return future.cancel(mayInterrupt);
        }
    }
}
