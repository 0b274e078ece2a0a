/*
 * Its draw step only calls deviceFor on the visitor, ignoring the result.
 */
package app.diagram.view;

public final class SimpleControl extends ElementWidget<LaneModel> implements
		LaneTarget {

	@Override
	public void draw(final ControlVisitor visitor) {
		visitor.deviceFor(this);
	}
}
