package app.main.platform.thread;

import app.thread.MainThread;

/**
 * Hands listener callbacks to the main thread.
 */
public final class Dispatch {
    private Dispatch() {
    }

    /**
     * Queues the action on the main looper.
     */
    public static void post(final Runnable action) {
        MainThread.post(action);
    }
}
