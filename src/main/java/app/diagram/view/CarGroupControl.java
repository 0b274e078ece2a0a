package app.diagram.view;

import app.collect.immutable.Messages;
import app.draw.Bounds;
import app.draw.Point;
import app.layout.model2.RailDevice;
import app.text.TextDirection;

/**
 * Shows a selectable rail device. The SelectionController holds the selection and widens hit
 * testing beyond the shape.
 */
public final class CarGroupControl extends ShapedItem<ShapeStyle> implements
		LaneTarget, InputHandler, ItemOwner, ElementHolder {

	private final SelectionController selection;
	private static final String carLabel = Messages.get("car");

	private static final String waitLabel = Messages.get("group.state.wait");

	public CarGroupControl(final TextDirection textDirection) {
		this.selection = new SelectionController(this, textDirection);
	}

	@Override
	public void setDevice(final RailDevice railDevice) {
		// Calls super.setStyle directly, so the selection-keeping step of the setStyle override
		// below is not applied here.
		super.setStyle(new LaneItem(railDevice));
	}

	@Override
	public boolean handleInput(final ActionTrigger trigger) {
		// Only pressed triggers are handled. A press is consumed even when no device is selected.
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
	public boolean setStyle(final ShapeStyle style) {
		// Read the selection before the style changes, and put it back only if the style was
		// actually replaced.
		final RailDevice selected = getDevice();
		if (super.setStyle(style)) {
			selection.setSelected(selected);
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		selection.registerListener();
		super.close();
	}

	@Override
	public final boolean isInside(final Point point) {
		// A point counts as inside if it hits either the shape or the selection's own area.
		// intersects follows the same rule.
		return super.isInside(point) || selection.contains(point);
	}

	@Override
	public final DrawOrder getDrawOrder() {
		return DrawOrder.WIDE_INFO;
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		final RailDevice device = visitor.deviceFor(this);
		if (visitor.getMode().isEdit()) {
			visitor.pushDirection(getDirection());
		}
		this.selection.handleClick(visitor, device, getWidth(), getHeight());
	}

	@Override
	public final boolean intersects(final Bounds bounds) {
		return super.intersects(bounds) || selection.intersects(bounds);
	}

	@Override
	public LaneItem getLaneItem() {
		final ShapeStyle shape = getShape();
		// Null when the current shape is not a LaneItem.
		return shape instanceof LaneItem ? (LaneItem) shape : null;
	}
}
