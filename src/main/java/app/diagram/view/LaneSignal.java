package app.diagram.view;

import app.board.item.Direction;
import app.layout.model2.LaneDirection;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteUtils3;
import app.layout.model2.TrackSide;

/**
 * Lane view that resets its lane's route on a primary click.
 */
public final class LaneSignal 
    extends LaneViewBase <LaneModel>
    implements LaneTarget  {
  
  
  /**
   * Applies an input event to the peer.
   */
  @Override
  public boolean handleInput (final InputEvent e) {
    
    //
    // consume unused buttons
    //
    if (!e.isPrimary()) {
      // Non-primary input is left for other handlers.
      return false;
    }
    
    //
    // fetch the lane
    //
    final RailDevice pc = getLane();
    if (pc == null || pc.getPosition().isOn()) {
      // A missing lane, or one whose position is on, is consumed without a reset.
      return true;
    }
    
    //
    // reset specific or group lane
    //
    RouteUtils3.resetRoute (pc);

    return true;
  }
  
  
  //
  // accessors
  //
  
  /**
   * Returns the configured lane.
   */
  public RailDevice getLane() {
   
    final LaneModel item = getElement();
    if (item instanceof LaneItem) {
      return ((LaneItem) item).getLane();
    }
    
    // Elements other than LaneItem carry no lane.
    return null;
  }
  

  /**
   * Draws the lane to the panel.
   */
  @Override
  public void draw (final ControlVisitor put) {
    
    final Direction d = put.directionOf (this);
    put.selectStyle();
    put.restoreStyle();
    put.drawDots (d);
    
    //
    // fetch the linked lane
    //

    LaneDirection state = LaneDirection.SINGLE;
    // These defaults are drawn when applyShapeColor finds no device.
    TrackSide side = TrackSide.NEXT;

    final RailDevice pc = put.applyShapeColor (getElement());
    if (pc != null) {
      side = pc.getFilter();
      state = pc.getPosition();
    }
    
    //
    // show device access
    //
    put.drawToggle (d, state, side);
    // Closes the lane block and restores the direction returned by directionOf, as after the empty
    // block above.
    put.restoreStyle();
    put.drawDots (d);
  }
}
