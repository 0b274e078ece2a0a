package app.board.item;

/**
 * The interface for elements that receive the model.
 * <p>
 * Thread safety: no constraints imposed
 */
public interface MapListener {

   /**
    * Set the model
    * @param model the new value
    */
   public void setListener (Model model);
}
