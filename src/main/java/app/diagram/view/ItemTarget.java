package app.diagram.view;

/**
 * Marker for input handlers that act on the item they show, such as PathItem and the table
 * items.
 */
public interface ItemTarget extends InputHandler {
}
