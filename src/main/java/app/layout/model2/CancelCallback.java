package app.layout.model2;

/**
 * Handle of a scheduled task.
 */
public interface CancelCallback {

  /**
   * Cancels the scheduled task.
   *
   * @param interrupt the flag passed to the task handle
   * @return the result of the task handle
   */
  boolean resolve(boolean interrupt);
}
