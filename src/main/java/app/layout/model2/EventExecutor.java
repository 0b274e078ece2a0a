package app.layout.model2;

import app.concurrent.ThreadPools;
import app.concurrent.ThreadPriority;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class EventExecutor {
    private static final ExecutorService executor;

    public static void post(Runnable job) {
        ExecutorService service = executor;
        // Jobs posted after shutdown are dropped without error.
        if (!service.isShutdown()) {
            service.execute(job);
        }
    }

    public static void shutdown() {
        executor.shutdown();
    }

    static {
        // The queue is unbounded, so the pool never grows past one thread, and jobs run one at a
        // time in posting order.
        executor = new ThreadPoolExecutor(1, 4, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue(), ThreadPools.NamedThreadFactory.createDaemonFactory("EventExecutor", ThreadPriority.DEFAULT));
    }
}
