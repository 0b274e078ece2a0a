package app.diagram.view;

/**
 * Base class for elements that handle input.
 */
public abstract class SimpleItemBase<G extends Prioritized> extends ElementWidget<G> implements InputHandler {
	/**
	 * Adds no state of its own; subclasses supply input handling.
	 */
	protected SimpleItemBase() {
	}
}
