package app.diagram.view;

/**
 * TickBroadcaster passes one System.currentTimeMillis value to every listener in a tick.
 */
public interface TickListener {


  /**
   * Handles a timer tick.
   */
  void onTick (long time);
}
