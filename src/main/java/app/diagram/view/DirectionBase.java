package app.diagram.view;

import app.board.item.Direction;

/**
 * Abstract base for directional items.
 */
public abstract class DirectionBase
  extends ItemBase
  implements PositionListener {


  //
  // constructors
  //

  /**
   * Creates a new item.
   */
  protected DirectionBase () {

    // The no-argument form starts with Direction.NONE.
    super (Direction.NONE);
  }
  

  /**
   * Creates a new item with the specified direction.
   */
  protected DirectionBase (final Direction direction) {
    
    super (direction);
  }
}
