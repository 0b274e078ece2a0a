/*
 * Shows a lane element whose selected RailDevice is kept by a SelectionController, which the
 * constructor builds from this control and the text direction. Input, hit tests and drawing all go
 * through that controller: a press applies an action to the selected device, and isInside and
 * accepts also count the controller's own area. close unregisters the controller's listener before
 * the superclass closes.
 */
package app.diagram.view;

import app.collect.immutable.Messages;
import app.draw.Bounds;
import app.draw.Point;
import app.layout.model2.RailDevice;
import app.text.TextDirection;

public final class CarGroupControl extends ElementWidget<LaneModel> implements
		LaneTarget, InputHandler, ItemOwner {

	private final SelectionController selection;
	private static final String carLabel = Messages.translate("car");

	private static final String waitLabel = Messages.translate("group.state.wait");

	public CarGroupControl(final TextDirection textDirection) {
		this.selection = new SelectionController(this, textDirection);
	}

	@Override
	public void setDevice(final RailDevice railDevice) {
		// Calls super.setElement directly, so the selection-keeping step of the setElement override
		// below is not applied here.
		super.setElement(new LaneItem(railDevice));
	}

	@Override
	public boolean handleInput(final InputEvent trigger) {
		// Non-press events are left unhandled, but a press is always consumed, even when no device
		// is selected.
		if (!trigger.isPressed()) {
			return false;
		}
		final RailDevice device = getDevice();
		if (device != null) {
			selection.applyAction(device, trigger);
		}
		return true;
	}

	public final RailDevice getDevice() {
		return selection.getSelected();
	}

	@Override
	public boolean setElement(final LaneModel style) {
		// The selection is read before the element changes and put back only if super reports a
		// change, so swapping the style keeps the chosen device.
		final RailDevice selected = getDevice();
		if (super.setElement(style)) {
			selection.setSelected(selected);
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		selection.unregisterListener();
		super.close();
	}

	@Override
	public final boolean isInside(final Point point) {
		return super.isInside(point) || selection.contains(point);
	}

	@Override
	public final DrawOrder getType() {
		return DrawOrder.WIDE_INFO;
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		final RailDevice device = visitor.deviceFor(this);
		if (visitor.getMode().isEditMode()) {
			visitor.drawStraight(getDirection());
		}
		this.selection.handleClick(visitor, device, getWidth(), getHeight());
	}

	@Override
	public final boolean accepts(final Bounds bounds) {
		return super.accepts(bounds) || selection.intersects(bounds);
	}

	@Override
	public LaneItem getLaneItem() {
		final LaneModel shape = getElement();
		return shape instanceof LaneItem ? (LaneItem) shape : null;
	}
}
