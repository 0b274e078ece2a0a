package app.board.item;

import app.layout.model2.Signal3;

/**
 * The interface for elements that accept a feedback status
 *
 * Thread safety: no constraints imposed
 */
public interface ItemStatusSetter {

   /**
    * Set the feedback status
    * @param status the new status, may be null to clear it
    */
   public void setStatus (Signal3 status);
}
