/*
 * Abstract input-handling element widget with no state; subclasses such as LaneSignal supply
 * handleInput.
 */
package app.diagram.view;

public abstract class LaneViewBase <G extends Prioritized> 
    extends ElementWidget <G> 
    implements InputHandler  {

  /**
   * Creates a new element.
   */
  protected LaneViewBase() {
  }
}
