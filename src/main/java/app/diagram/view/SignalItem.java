/*
 * Signal widget that first calls locomotiveFor on the visitor with itself, then draws the shared
 * signal head.
 */
package app.diagram.view;

import app.layout.model2.SignalType;

public final class SignalItem extends SignalItemBase<TrackElement> implements SelectableLayer {

	public SignalItem(SignalType orientation) {
		super(orientation);
	}

	@Override
	public void draw(ControlVisitor d) {
		d.locomotiveFor(this);
		drawItem(d);
	}
}
