package app.diagram.view;

import app.board.item.Direction;

/**
 * draws a signal element
 * 
 */
public final class SignalElement extends ShapeElement<ShapeStyle> implements SignalControl {
	
	public SignalElement(final Direction value){
		super(value);
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		final Direction in=getSource().getInputDirection();
		final Direction out=getDirection();

		visitor.beginElement(this);

		// The gap stroke goes down first so the line and shape passes paint over it.
		if(getGapCount() > 0) {
			visitor.useGapStroke();
			visitor.beginPath();
			visitor.drawPath(in, out);
		}

		visitor.useLineStroke();
		visitor.beginPath();
		visitor.drawPath(in, out);

		// The shape pass runs last, on top of the line.
		final ShapeStyle path=getShape();
		visitor.useShape(path);
		visitor.beginPath();
		visitor.drawPath(in, out);
	}
}
