package app.diagram.view;

public final class CrossingView 
    extends ElementWidget <BlockModel>
    implements SelectableLayer, ElementHolder {

  
  //
  // SelectableLayer methods
  // 
  
  @Override
  public void draw (final ControlVisitor put) {
    
    // The crossing is visited before its direction.
    put.visitCrossing (this);
    put.visitDirection (getDirection());
  }
}
