package app.queue;

import app.concurrent.Threads;

/** A worker thread that runs a {@link LoopTask}. */
public final class WorkerThread {
    private final Thread thread;

    /**
     * Create the worker.
     *
     * Call {@link #start()} to start the thread that runs the task.
     *
     * @param task the task that will run on this worker
     */
    public WorkerThread(final String name, final LoopTask task) {
        // The thread is only created here; the task does not run until start().
        this.thread = Threads.newThread(name, () -> WorkerThread.this.runTask(task));
    }

    private void runTask(final LoopTask task) {
        task.onStart();
        boolean finishedNormally = true;
        // Stops when step() returns false or the thread is interrupted. An interrupt leaves
        // finishedNormally true.
        while (finishedNormally && !thread.isInterrupted()) {
            try {
                finishedNormally = task.step();
            } catch (InterruptedException ex) {
                // The catch cleared the interrupt flag; set it again so the loop condition sees it
                // and exits.
                thread.interrupt();
            }
        }
        // Not reached if step() throws an unchecked exception.
        task.onFinished(finishedNormally);
    }

    /** Wait for the thread to finish */
    public void join(final int waitMillis) {
        try { thread.join(waitMillis); } catch (InterruptedException ignored) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
    }

    /** Interrupt the thread without waiting for it to finish */
    public void interrupt2() { thread.interrupt(); }

    /** Start processing task */
    public void start() { thread.start(); }
}
