package app.board.item;

import app.collect.immutable.ImmutableList;

/**
 * The interface for elements that receive the list of boards.
 * <p>
 * Thread safety: no constraints imposed
 */
public interface BoardObserver {

   /**
    * Set the boards
    * @param boards the new value
    */
   public void setBoards (ImmutableList<Board> boards);
}
