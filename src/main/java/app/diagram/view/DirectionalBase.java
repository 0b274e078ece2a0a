package app.diagram.view;

import app.board.item.Direction;

/**
 * Abstract peer for a directional element.
 */
public abstract class DirectionalBase <G extends Prioritized> 
    extends ElementWidget <G> {

  //
  // variables
  //
  
  /**
   * Cached direction
   */
  private Direction direction;
  
  
  //
  // constructors 
  //
    
  /**
   * Creates a new element.
   */
  protected DirectionalBase (Direction direction) {
    
    this.direction = direction;
  }
    
  
  //
  // accessors
  //
  
  /**
   * Returns the cached direction.
   */
  public final Direction getDirection2() {
   
    // Fixed at construction, because this class has no setter for it.
    return direction;
  }

}
