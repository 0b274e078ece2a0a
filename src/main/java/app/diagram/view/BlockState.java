package app.diagram.view;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.SortableObject;
import app.layout.model2.Locomotive4;

public final class BlockState 
    extends SortableElement
    implements TrackElement {
   
  
  //
  // variables
  //

  /**
   * Holder for the block
   */
  private ClearableHolder <Locomotive4> block;
 
  
  /**
   * Creates a new state for specified block.
   */
  public BlockState (final Locomotive4 b) {
    
    setBlock (b);
  }
  
  
  /**
   * Returns the block for the state.
   */
  public final Locomotive4 getBlock() {
   
    return block.get();
  }
  
  public void setBlock (final Locomotive4 d) {
    
    // A null block becomes an empty holder, so the field itself is never null.
    this.block = d == null ? ClearableHolder.empty() : d.getElements();
  }
  
  
  //
  // TrackElement interface
  //
  
  @Override
  public SortableObject getPriorityType() {
    
    return getBlock();
  }
  
  
  //
  // Object overrides
  //
  
  @Override
  public String toString() {
    
    final SortableObject b = getBlock();

    // Falls back to "No block" when getBlock gives null, followed by the flag.
    return (b != null ? b.getName() : "No block") + " : " + isSelected();
  } 
}
