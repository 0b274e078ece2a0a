package app.board.item;

import app.layout.model2.Junction;

/**
 * The interface for elements that reference a signal
 *
 * Thread safety: no constraints imposed
 */
public interface SignalListener {

   /**
    * Set the referenced signal
    * @param signal the new signal, may be null to clear it
    */
   public void setSignal (Junction signal);
}
