package app.diagram.view;

import app.layout.model2.Signal3;
import app.layout.model2.VehicleSource;
import app.text.TextDirection;

public final class SimpleLane 
    extends VehicleElement <LaneModel> 
    implements LaneTarget  {
  
  
  //
  // constructors
  //

  /**
   * Creates a new item for the specified direction.
   */
  public SimpleLane (final TextDirection r) {

    super (r);
  }
  
  
  //
  // VehicleElement methods
  //

  /**
   * Sets the lamp of the given signal.
   */
  @Override
  public void configure(final Signal3 l) {
    
    // Every trailer assigned here gets the MANUAL lamp.
    l.setLamp (VehicleSource.MANUAL);
  }
  
  
  /**
   * Draws the lane to the panel.
   */
  @Override
  public void draw (final ControlVisitor put) {

    //
    // check for allocated item
    //
    final Signal3 l = getPrimary();
    // A missing or non-occupancy trailer is visited as inactive. The body is drawn in both cases.
    if (l == null || !l.getStatus().isOccupancy()) {
      put.deviceAt (this);
    } else {
      put.deviceFor (this);
    }
    
    //
    // show the lane
    //
    drawOverlay (put);
  }
}
