package app.board.item;

/**
 * The interface for elements have a route as a source property.
 * <p>
 * Just used as a marker so a Board can use the findItemFor() method.
 * <p>
 * Thread safety: constant
 */
public interface RouteSource extends ItemSource {
}
