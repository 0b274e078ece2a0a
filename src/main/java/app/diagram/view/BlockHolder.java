package app.diagram.view;

import app.layout.model2.Locomotive4;

/**
 * Describes a class containing a block state holder.
 */
public interface BlockHolder 
    extends DeferredRunner {


  /**
   * Returns the cached item.
   */
  public BlockState getBlockState();
  
  /**
   * Sets the item to the specified block.
   */
  public void setBlock (Locomotive4 b);
}
