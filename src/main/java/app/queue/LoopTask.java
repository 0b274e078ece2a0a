package app.queue;

/**
 * A {@link LoopTask} is a single task that is executed repeatedly, until it returns {@code false}.
 */
public abstract class LoopTask {
    public void onStart() { }

    /** Execute the next step */
    public abstract boolean step() throws InterruptedException;

    /**
     * Receives false after step() returned false, and true after an interrupt.
     */
    public abstract void onFinished(boolean finishedNormally);
}
