package app.diagram.view;

/**
 * A plain piece of straight track: the full straight through the tile in its group's colours.
 */
public final class LampWidget extends ElementWidget<TrackElement> implements SelectableLayer {

	@Override
	public void draw(ControlVisitor gc) {
		// As a SelectableLayer, this widget receives its track group's layer source from
		// ControlFactory.
		gc.locomotiveFor(this);
	}

}
