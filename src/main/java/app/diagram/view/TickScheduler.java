package app.diagram.view;

/**
 * Describes a class capable of sending timer events to listeners.
 */
public interface TickScheduler {
  
  
  /** 
   * Registers a timer listener with this timer.
   */
  public void addListener (final TickListener listener);

  
  /**
   * Deregisters a timer listener.
   */
  public void removeListener (final TickListener listener);
  
  
  /**
   * Notifies a state change.
   */
  public void notifyChanged();
}
