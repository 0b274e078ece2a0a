/*
 * Handles the selected RailDevice for an owner. It finds the current device through the owner's
 * lane item, keeps one listener on it, and refreshes or updates the owner when the device changes.
 * updateSelected moves the listener and stores the new device, on the lane item or on the owner
 * when there is none. A released device is cleared later through onRemoved. handleClick draws the
 * hit area for the empty, edit-mode and run-mode cases. applyAction turns input into a reverse, a
 * lock toggle or a double-click match.
 */
package app.diagram.view;

import app.event.listener.ControllerListener;
import app.layout.model2.IntersectionListener;
import app.layout.model2.LaneType;
import app.layout.model2.PropertyKey3;
import app.layout.model2.PropertyStore;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackSignalSet;
import app.signal.CarList;
import app.text.TextDirection;

/**
 * <strong>SelectionController</strong> - handles input actions of a selected {@link RailDevice}
 * object
 *
 */
public final class SelectionController extends ItemPart<ItemOwner> {

	private final IntersectionListener	listener;

	public SelectionController(ItemOwner owner, TextDirection orientation) {
		super(owner, orientation);
		this.listener = new ControllerListener() {

			@Override
			public void onAction(RailDevice lane, CarList cars) {
				refreshOwner();
			}

			@Override
			public void propertyChanged(RailDevice lane, PropertyKey3 key, Object value) {
				// Type changes call update; name, active, direction and speed changes only refresh
				// the owner; other keys are ignored.
				switch (key) {
					case TYPE:
						update();
						break;
					case NAME:
					case ACTIVE:
					case DIRECTION:
					case DYNAMIC_SPEED:
						refreshOwner();
						break;
					default:
						break;
				}
			}

			@Override
			public void released(RailDevice lane) {
				// Posted rather than run in the callback; onRemoved then clears the selection only
				// if this device is still selected.
				post(() -> onRemoved(lane));
			}

			@Override
			public void onChange(RailDevice lane, TrackSignalSet source) {
				refreshOwner();
			}
		};
	}

	public void applyAction(RailDevice lane, InputEvent act) {
		// Direct input reverses the car list, skipping empty lists; a release toggles the lock;
		// otherwise a double click is handed to the event's matchesDevice.
		if (act.isDirect()) {
			final CarList cars = lane.getPosition2();
			if (!cars.isEmpty()) {
				lane.setPosition(cars.reverse());
			}
		} else if (act.isRelease()) {
			lane.setLocked(!lane.isLocked());
		} else if (act.getClickCount() == 2) {
			act.matchesDevice(lane);
		}
	}

	public void unregisterListener() {
		final PropertyStore lane = getSelected();
		if (lane != null) {
			lane.removeListener(this.listener);
		}
	}

	public void handleClick(ControlVisitor g, RailDevice lane, double x, double y) {
		setHitPoint(x, y);
		if (lane == null) {
			g.useForeground();
			// With no device, the hit area covers a plain NONE lane.
			this.hitArea.set(g.drawLane(LaneType.NONE));
		} else if (g.getMode().isEditMode()) {
			g.useForeground();
			// Below 1.25 scale the lane shape is drawn; at larger scales the name, abbreviated
			// with a limit of 12, is drawn in its place.
			if (g.getScale() < 1.25) {
				this.hitArea.set(g.drawLane(lane.getState()));
			} else {
				String text = ItemPart.abbreviate(lane.getName(), 12);
				final StyleSet style = g.getStyles();
				g.setTextStyle(style.getForeground(), null);
				g.drawText(text, getTextDirection(), this.hitArea);
			}
		} else {
			final CarList cars = lane.getPosition2();
			g.drawDevice(lane);
			// In run mode, an empty device shows its lane state; otherwise its cars are drawn into
			// the hit area.
			if (cars.isEmpty()) {
				this.hitArea.set(g.drawLane(lane.getState()));
			} else {
				g.drawCars(cars, lane.getTrackRef(), getTextDirection(), this.hitArea);
			}
		}
	}

	public RailDevice getSelected() {
		final LaneItem lane = this.owner.getLaneItem();
		// Null when the owner has no lane item.
		return (lane != null) ? lane.getLane() : null;
	}

	/**
	 * Moves the listener from <i>lane</i> to the current selection.
	 *
	 * @param lane a {@link RailDevice} instance, may be <b>null</b>
	 */
	public void setSelected(RailDevice lane) {
		final RailDevice current = getSelected();
		if (lane != current) {
			if (lane != null) {
				lane.removeListener(this.listener);
			}
			if (current != null) {
				current.addListener(this.listener);
			}
			update();
		}
	}

	/**
	 * Model notification.
	 *
	 * @param lane a {@link RailDevice} instance
	 */
	void onRemoved(RailDevice lane) {
		if (getSelected() == lane) {
			updateSelected(null);
		}
	}

	/**
	 * Select a diagram item and move the listener to it.
	 *
	 * @param over a {@link RailDevice} instance, <b>null</b> if previous removed
	 */
	public void updateSelected(RailDevice over) {
		final ItemOwner owner = this.owner;
		final LaneItem lane = owner.getLaneItem();
		final RailDevice current = (lane != null) ? lane.getLane() : null;
		// Identity check, so selecting the same device again neither adds a second listener nor
		// refreshes.
		if (current != over) {
			if (current != null) {
				current.removeListener(this.listener);
			}
			// Without a lane item the device is stored on the owner instead.
			if (lane == null) {
				owner.setDevice(over);
			} else {
				lane.setLane(over);
			}
			if (over != null) {
				over.addListener(this.listener);
			}
			refreshOwner();
		}
	}
}
