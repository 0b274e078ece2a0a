package app.diagram.view;

import app.collect.immutable.ListDeque;
import app.draw.Ticker;
import app.layout.model2.CancelCallback;
import app.layout.model2.TaskScheduler;

public abstract class TickBroadcaster 
    implements Ticker {

  
  /**
   * Cancellable timer
   */
  private CancelCallback timer;
  
  /**
   * Item listeners
   */
  private final ListDeque <TickListener> listeners = ListDeque.empty();
  
  /**
   * Repeat task
   */
  private final Runnable tick = () -> onTimerFired();
  
  
  /**
   * Defers notification of the listeners.
   */
  private void onTimerFired() {
    
    // The timer callback only defers, so listeners run wherever defer executes fireTick.
    defer (this::fireTick);
  }
  
  
  /**
   * Starts the scheduler.
   */
  private void startTimer() {
    
    if (this.timer == null) {
      // First run after 100, then every 100. It is started only while no timer exists.
      this.timer = getScheduler().scheduleAtFixedRate (tick, 100, 100);
    }
  }

  /**
   * Stops the scheduler.
   */
  private void stopTimer() {
    
    final CancelCallback callback = this.timer;
    if (callback != null) {
      callback.resolve (false);
      this.timer = null;
    }
  }
  
  
  /** 
   * Registers a timer listener with this timer.
   */
  public final void addListener (final TickListener listener) {
    
    // The timer starts with the first listener and stops when the last one is removed.
    if (listeners.isEmpty()) {
      startTimer();
    }
    
    this.listeners.add (listener);
  }
  
  
  /**
   * Returns the active scheduler.
   */
  protected abstract TaskScheduler getScheduler();
  
  
  /**
   * Stops the timer. 
   */
  public void close() {
    
    // Clears the listeners and stops the timer. A later addListener starts it again.
    this.listeners.clear();
    stopTimer();
  }

  
  /**
   * Deregisters a timeable listener.
   */
  public final void removeListener (final TickListener listener) {
    
    this.listeners.remove (listener);
    if (listeners.isEmpty()) {
      stopTimer();
    }
  }
  
  /**
   * Notifies listeners of a timer event.
   */
  final void fireTick() {
    
    // One timestamp is shared by all listeners of a tick.
    final long time = System.currentTimeMillis();
    listeners.forEach (l -> l.onTick (time));
  }
}
