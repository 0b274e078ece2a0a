package app.diagram.view;

import app.layout.model2.SortableObject;
import app.layout.model2.TrackSection;

/**
 * Base class for an [ElementWidget] that responds to user clicks by passing
 * the element's track section to the trigger.
 */
public abstract class AbstractInteractiveTile<G extends Prioritized>
	extends ElementWidget<G> implements InputHandler {

	// ==========================================================
	// CONSTRUCTORS

	/** Creates an `AbstractInteractiveTile`.
	 */
	protected AbstractInteractiveTile() {
		super() ;
	}


	// ==========================================================
	// PUBLIC METHODS

	/**
	 * Overrides [InputHandler.handleInput].
	 */
	@Override
	public final boolean handleInput(InputEvent a) {
		// Releases are not handled; every press is consumed, even when there is no element or its
		// priority type is not a TrackSection.
		if (!a.isPressed()) return false ;
		G t = this.getElement() ;
		if (t != null) {
			SortableObject b = t.getPriorityType() ;
			if (b instanceof TrackSection)
				a.matches((TrackSection)b) ;
		}
		return true ;
	} // handleInput //

} // end of class AbstractInteractiveTile //
