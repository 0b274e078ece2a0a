package app.diagram.view;

/**
 * A building tile.
 *
 */
public final class BuildingTile extends DirectionBase {

  // ==========================================================
  // ABSTRACT METHODS

  @Override
  public DrawOrder getType() {
    return DrawOrder.BUILDING ;
  }


  /**
   * The whole bounds rectangle is passed to the visitor's building drawing.
   */
  @Override
  public void draw(ControlVisitor g) {
    Rect2 r = this.getBounds() ;
    g.drawBlockedArea(r) ;
  } // draw //

} // end of class BuildingTile //
