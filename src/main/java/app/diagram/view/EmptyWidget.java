/*
 * Draws only the selectable end marker of its track element.
 */
package app.diagram.view;

/**
 * EmptyControl.
 */
public final class EmptyWidget extends ElementWidget<TrackElement> implements SelectableLayer {

	@Override
	public void draw(ControlVisitor gc) {
		gc.drawSelectableEnd(this);
	}

}
