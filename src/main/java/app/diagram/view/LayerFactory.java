package app.diagram.view;

public interface LayerFactory {
	/**
	 * Builds the item layer for one drawing.
	 */
	ItemLayer create(Drawing drawing);
}
