package app.diagram.view;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.SortableObject;
import app.layout.model2.RailDevice;

/**
 * Element model bound to a lane device.
 */
public final class LaneItem  
    extends SortableElement 
    implements LaneModel {
  
  
  //
  // variables
  //

  /** holder for the lane */
  private ClearableHolder <RailDevice> lane;
  
  
  //
  // constructors
  //

  /**
   * Creates a new item for the specified lane.
   */
  public LaneItem (final RailDevice pc) {

    setLane (pc);
  }
  
  
  //
  // LaneModel interface
  //
  
  @Override
  public RailDevice getPriorityType() {
    
    // The device is the lane itself.
    return getLane();
  }
  
  
  //
  // accessors
  //
  
  /**
   * Returns the associated lane device.
   */
  public RailDevice getLane() {
    
    return lane.get();
  }
  
  /**
   * Updates the lane to a new device.
   */
  public void setLane (final RailDevice pc) {
    
    // A null device becomes an empty holder, so the field itself is never null.
    this.lane = pc == null ? ClearableHolder.empty() : pc.getElements();
  }


  
  //
  // Object overrides
  //
  
  @Override
  public String toString() {
    
    final SortableObject c = getLane();
    
    // Falls back to "No lane" when there is no device, followed by the flag.
    return (c != null ? c.getName() : "No lane") + " : " + isSelected();
  } 
}
