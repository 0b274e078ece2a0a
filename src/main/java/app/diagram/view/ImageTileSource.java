package app.diagram.view;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.Controllable;
import app.layout.model2.SectionSpec;

/**
 * ControllableArea.
 */
public final class ImageTileSource extends TurnoutItem implements LaneModel {

	/**
	 * ControllableArea.
	 * @param controllable Controllable
	 * @param location ImmutableSet_SectionSpec
	 */
	public ImageTileSource(Controllable controllable, ImmutableSet<SectionSpec> location) {
		// All behaviour comes from TurnoutItem. Implementing LaneModel lets ControlFactory hand
		// this source to lane targets.
		super(controllable, location);
	}
}
