package app.diagram.view;

/**
 * A platform tile.
 *
 */
public final class PlatformTile extends DirectionBase {

  // ==========================================================
  // ABSTRACT METHODS

  @Override
  public DrawOrder getType() {
    return DrawOrder.PLATFORM ;
  }


  @Override
  public void draw(ControlVisitor g) {
    // The whole bounds rectangle is passed to the visitor's platform drawing.
    Rect2 r = this.getBounds() ;
    g.drawGrid(r) ;
  } // draw //

} // end of class PlatformTile //
