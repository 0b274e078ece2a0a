/*
 * Runnable that cancels its own scheduled run through a CancelCallback set after scheduling,
 * without interrupting a run in progress.
 */
package app.signal;

import app.layout.model2.CancelCallback;

public abstract class CancellableTask implements Runnable {
    /**
     * Volatile so a handle set on one thread is seen by cancel on another; cancel does nothing
     * while it is still null.
     */
    private volatile CancelCallback handle;

    public final void cancel() {
        if (handle != null)
            handle.resolve(false);
    }

    public final void setHandle(CancelCallback handle) {
        this.handle = handle;
    }
}
