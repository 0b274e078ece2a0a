/*
 * Draws the tile as a LED, then restores style and resets the visitor.
 */
package app.diagram.view;

public final class EmptyControl extends AbstractInteractiveTile<LaneModel>
		implements LaneTarget {

	@Override
	public void draw(final ControlVisitor visitor) {
		visitor.deviceAt(this);
		visitor.drawLed();
		visitor.restoreStyle();
		visitor.reset();
	}
}
