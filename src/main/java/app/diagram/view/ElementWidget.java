/*
 * Widget base that holds one model element and reports through setElement whether the element
 * actually changed.
 */
package app.diagram.view;

import app.board.item.Direction;

/**
 * ElementWidget.
 * @param <G> Prioritized generic type
 */
public abstract class ElementWidget<G extends Prioritized> extends ItemBase implements ElementHolder<G> {

	/**
	 * ElementWidget.
	 */
	protected ElementWidget() {
		this(Direction.NORTH);
	}

	/**
	 * ElementWidget.
	 * @param eastwest Direction
	 */
	protected ElementWidget(Direction eastwest) {
		super(eastwest);
	}

	@Override
	public boolean setElement(G g) {
		// Returns false for the same instance, so callers can skip redundant work.
		if(element == g) return false;
		this.element = g;
		return true;
	}

	@Override
	public final G getElement() {
		return element;
	}

	/**
	 * element.
	 */
	private G element;
}
