/*
 * Task-running contract; the delayed and repeating variants return a CancelCallback for stopping
 * the task.
 */
package app.layout.model2;

public interface TaskScheduler {

    void post(Runnable task);

    CancelCallback scheduleWithFixedDelay(Runnable task, long init, long delay);

    CancelCallback scheduleAtFixedRate(Runnable task, long init, long delay);

    CancelCallback schedule(Runnable task, long delay);

    void shutdown();
}
