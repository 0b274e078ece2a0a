/*
 * Adds no behaviour of its own; the constructor hands the controllable and section set straight to
 * TurnoutItem.
 */
package app.diagram.view;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.Controllable;
import app.layout.model2.SectionSpec;

public final class SignalDrawer extends TurnoutItem implements TrackElement {
	public SignalDrawer(Controllable ctrl, ImmutableSet<SectionSpec> sections) {
		super(ctrl, sections);
	}
}
