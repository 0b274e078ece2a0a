/*
 * Draws a selectable track crossing: locomotiveFor is visited first, then a cross stroke follows
 * the direction.
 */
package app.diagram.view;

public final class CrossingView 
    extends ElementWidget <TrackElement>
    implements SelectableLayer {

  
  //
  // SelectableLayer methods
  // 
  
  @Override
  public void draw (final ControlVisitor put) {
    
    put.locomotiveFor (this);
    put.drawCrossStroke (getDirection());
  }
}
