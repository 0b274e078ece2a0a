package app.layout.model2;

import app.signal.BaseIntersection;

/**
 * A concrete intersection definition with a name, a number and a category.
 */
public final class ControllerFunction extends BaseIntersection {

	public ControllerFunction(String name, String nr, ItemCategory category) {
		// All state lives in the base class, and nr is passed as text.
		super(name, nr, category);
	}

}
