package app.diagram.view;

import app.layout.model2.Signal3;
import app.text.TextDirection;

public final class ConditionalControl extends VehicleElement<TrackElement>
		implements SelectableLayer {

	public ConditionalControl(final TextDirection textDirection) {
		super(textDirection);
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		final Signal3 trailer = getPrimary();
		// A button trailer ends the item instead of looking up the locomotive. The body is
		// drawn either way.
		if (trailer != null && trailer.getStatus().isButton()) {
			visitor.drawBlockedArea(this);
		} else {
			visitor.locomotiveFor(this);
		}
		drawOverlay(visitor);
	}
}
