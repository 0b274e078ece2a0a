package app.diagram.view;

import app.layout.model2.CancelCallback;
import app.layout.model2.LayoutEditor;

/**
 * Base class that handles changes through a delayed task.
 */
public abstract class DelayedRunner 
    extends ListeningTile {
  
  
  /**
   * Scheduled change task
   */  
  private final Runnable task;
  
  /**
   * Cancelable task
   */
  private CancelCallback pending;
  
  
  //
  // constructors
  //
  
  /**
   * Creates a new manager.
   */
  protected DelayedRunner (final Drawing drawing, final LayoutEditor e) {
    
    super (e);
    
    // The task only defers the finish. The finish itself cancels the pending task first.
    this.task = () -> scheduleFinish (drawing);
  }
  
  
  //
  // private methods
  //
  
  /**
   * Cancels the pending task and finishes the drawing.
   */
  private void finishWith (final Drawing drawing) {
    
    //
    // ensure no other tasks pending
    //
    cancelTask();
    
    //
    // finish the drawing
    //
    drawing.notifyListeners();
  }
  
  
  /**
   * Defers finishing the drawing.
   */
  private void scheduleFinish (final Drawing drawing) {
    
    defer (() -> finishWith (drawing));
  }
  
  
  //
  // Model2 methods
  //
  
  @Override
  public void close() {
    
    super.close();
    
    // Any pending finish is dropped after the base close.
    cancelTask();
  }
  
  @Override
  public final void refresh() {

    // A burst of changes is coalesced, because only one task is pending at a time.
    scheduleTask();
  }
  
  /**
   * Cancels pending task.
   */
  final synchronized void cancelTask() {
    
    final CancelCallback g = pending;
    if (g != null) {  
      // Clearing the field lets the next change schedule again.
      g.resolve (false);
      this.pending = null;
    }
  }
  
  
  /**
   * Schedules new timer task if not present.
   */
  final synchronized void scheduleTask() {
    
    if (pending != null) {
      return;
    }
    
    // Delay of 50. The pending slot is cleared only by cancelTask, which the finish calls.
    pending = getScheduler().schedule (task, 50);
  }
}
