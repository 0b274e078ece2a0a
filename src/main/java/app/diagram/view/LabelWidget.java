/*
 * Shows the current speed of a lane's device as a counter, and stops the device on a modified
 * release.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.collect.immutable.SpeedUnit;
import app.layout.model2.LayoutEditor;
import app.layout.model2.RailDevice;

/**
 * LabelWidget.
 */
public final class LabelWidget extends SimpleItemBase<LaneModel> implements LaneTarget  {

	/**
	 * Speed shown for the device.
	 * @param ti RailDevice
	 * @return int
	 */
	private int computeLabel(RailDevice ti) {
		// Gives 0 when the device is unlocked and -1 for zero or NaN speed; otherwise the speed is
		// converted to the display unit and rounded.
		if(!ti.isLocked()) return 0;
		float riding = ti.getSpeed();
		if(riding == 0 || Float.isNaN(riding)) return -1;
		LayoutEditor iface = ti.getLayoutEditor();
		if(null != iface) {
			SpeedUnit mu = iface.getDisplay().getStyle();
			riding = SpeedUnit.DEFAULT.convertFloatTo(mu, riding);
		}
		return Math.round(riding);
	}

	@Override
	public boolean handleInput(InputEvent iie) {
		// Only a modified release is consumed; a positive speed is then set to scale 0.
		if(!iie.isReleased() || !iie.isModified()) return false;
		RailDevice ti = getTrackInfo();
		if(null != ti && ti.getSpeed() > 0) {
			ti.setScale(0);
		}
		return true;
	}

	public RailDevice getTrackInfo() {
		LaneModel tw = this.getElement();
		// Any element other than a LaneItem gives no device.
		return (tw instanceof LaneItem)
			? ((LaneItem) tw).getPriorityType()
			: null;
	}

	/**
	 * draw.
	 * @param gc ControlVisitor
	 */
	@Override
	public void draw(ControlVisitor gc)
	{
		Direction dir = gc.directionOf(this);
		gc.useForeground();

		gc.resetColor();
		gc.rotateTo(dir);
		RailDevice ti = gc.applyShapeColor(getElement());
		gc.resetColor();
		gc.rotateTo(dir);
		gc.drawCounter(ti != null
			? computeLabel(ti)
			: -1);
	}
}
