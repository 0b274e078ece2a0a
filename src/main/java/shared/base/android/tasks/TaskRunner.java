package shared.base.android.tasks;

import app.thread.MainThread;

/**
 * Runs tasks later on the main thread.
 */
public final class TaskRunner {
    private TaskRunner() {
    }

    /**
     * Queues the task on the main looper; it never runs during this call.
     */
    public static void post(final Runnable task) {
        MainThread.post(task);
    }
}
