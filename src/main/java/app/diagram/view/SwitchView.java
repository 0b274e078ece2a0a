package app.diagram.view;

import app.board.item.Direction;

public final class SwitchView 
    extends DirectionalBase <BlockModel>
    implements SelectableLayer {

  
  //
  // constructors
  //

  /**
   * Creates a new switch for the specified direction.
   */
  public SwitchView (final Direction direction) {
    
    super (direction);
  }
  
  
  //
  // Drawable methods
  //

  @Override
  public void draw (final ControlVisitor put) {
    
    //
    // draw the base point
    //
    final Direction base     = getDirection2().opposite();
    // The base is the opposite of the cached construction direction, while off uses the current
    // direction.
    final Direction off      = getDirection();

    //
    // apply the style
    //
    put.visitStyle (getStyle());
    
    // The extra group pass runs only when the count is positive. The tile is always drawn.
    if (getCount() > 0) {
      put.beginGroup();
      put.endBlock();
      put.drawTurn (base, off);
    }

    //
    // draw the tile
    //
    put.visitElement   (this.getElement());
    put.endBlock();
    put.drawTurn (base, off);
  }
}
