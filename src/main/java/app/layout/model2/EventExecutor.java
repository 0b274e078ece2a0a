package app.layout.model2;

import app.concurrent.ThreadPools;
import app.concurrent.ThreadPriority;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class EventExecutor {
    private static volatile ExecutorService executor;

    public static void post(Runnable job) {
        ExecutorService service = executor;
        // A connection can be shut down and opened again in one process (an Android service is
        // destroyed and created again), so the first job after a shutdown starts a new executor.
        if (service.isShutdown()) {
            service = renew(service);
        }
        if (!service.isShutdown()) {
            service.execute(job);
        }
    }

    public static void shutdown() {
        executor.shutdown();
    }

    private static synchronized ExecutorService renew(ExecutorService old) {
        if (executor == old) {
            executor = create();
        }
        return executor;
    }

    private static ExecutorService create() {
        // The queue is unbounded, so the pool never grows past one thread, and jobs run one at a
        // time in posting order.
        return new ThreadPoolExecutor(1, 4, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue(), ThreadPools.NamedThreadFactory.createDaemonFactory("EventExecutor", ThreadPriority.DEFAULT));
    }

    static {
        executor = create();
    }
}
