/*
 * Draws the lane curve from getDirection2 to getDirection at the element's bounds in up to three
 * stacked passes. The first pass uses track style and runs only when getIndex is above zero. It is
 * followed by a foreground pass, then a pass coloured from the lane model.
 */
package app.diagram.view;

import app.board.item.Direction;

/**
 * draws a signal element
 * 
 */
public final class SignalElement extends DirectionalBase<LaneModel> implements LaneTarget {
	
	public SignalElement(final Direction value){
		super(value);
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		final Direction in=getDirection2();
		final Direction out=getDirection();

		visitor.moveTo(getBounds());

		if(getIndex() > 0) {
			visitor.useTrackStyle();
			visitor.restoreStyle();
			visitor.drawCurve(in, out);
		}

		visitor.useForeground();
		visitor.restoreStyle();
		visitor.drawCurve(in, out);

		final LaneModel path=getElement();
		visitor.applyShapeColor(path);
		visitor.restoreStyle();
		visitor.drawCurve(in, out);
	}
}
