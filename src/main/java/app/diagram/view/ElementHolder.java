package app.diagram.view;

/**
 * Element.
 * @param <G> Prioritized generic type
 */
public interface ElementHolder<G extends Prioritized> extends Displayable {

	/**
	 * ElementWidget returns false when the element did not change.
	 */
	boolean setElement(G g);

	G getElement();
	
}
