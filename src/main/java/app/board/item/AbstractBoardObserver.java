package app.board.item;

/**
 * The base class for map listeners.
 * <p>
 * Thread safety: no constraints imposed
 */
public abstract class AbstractBoardObserver implements MapListener {

}
