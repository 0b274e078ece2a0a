package app.diagram.view;

import app.board.item.Direction;

public final class SwitchView 
    extends DirectionalBase <TrackElement>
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
    put.moveTo (getBounds());
    
    // The extra group pass runs only when the count is positive. The tile is always drawn.
    if (getIndex() > 0) {
      put.selectStyle();
      put.restoreStyle();
      put.drawCurve (base, off);
    }

    //
    // draw the tile
    //
    put.locomotiveOf   (this.getElement());
    put.restoreStyle();
    put.drawCurve (base, off);
  }
}
