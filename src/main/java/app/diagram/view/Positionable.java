package app.diagram.view;

/**
 * Defines a class with directional and locational elements.
 */
public interface Positionable 
    extends KeySource {


  /**
   * Sets the position parameters for the item.
   */
  public void setPosition (double centerX, double centerY, double direction);
  
  
  /**
   * Resets the item.
   */
  public void reset();
}
