/*
 * Shows and controls one TrainSection, held in signal, with listener attached to it exactly while
 * it is held. setSignal and close move that registration. The listener clears the reference after
 * the section is released and calls notifyChanged when the owner or an active property changes.
 * Input locks, unlocks, resets, refreshes or clears the section, and draw shows its size as a
 * level.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.event.listener.TrainSectionAdapter;
import app.event.listener.TrainSectionListener;
import app.layout.model2.PropertyKey;
import app.layout.model2.PropertyStore;
import app.layout.model2.TrainSection;

public final class SignalControl extends ItemBase implements InputHandler,
		PositionListener {

	private TrainSection signal;

	private final TrainSectionListener listener = new TrainSectionAdapter() {
		private void clearSignal(TrainSection section) {
			SignalControl.this.clearIfSame(section);
		}

		@Override
		public void released(TrainSection section) {
			// Clearing is handed to defer rather than done inline inside the section's own removal
			// callback, which is where the listener would otherwise be removed.
			defer(() -> clearSignal(section));
		}

		@Override
		public void setOwner(TrainSection section) {
			notifyChanged();
		}

		@Override
		public void propertyChanged(final TrainSection section,
				final PropertyKey key, final Object oldValue) {
			if (key.isActive()) {
				SignalControl.this.notifyChanged();
			}
		}
	};

	public SignalControl() {
		super(Direction.NONE);
	}

	@Override
	public boolean handleInput(final InputEvent trigger) {
		if (!trigger.isValid()) {
			return false;
		}
		final TrainSection section = getSignal();
		if (section != null) {
			// Alternate click: a locked section unlocks, or resets with shift, and an unlocked one
			// locks. A primary click acts only on a locked section: shift calls refresh4,
			// otherwise clear.
			if (trigger.isAlternate()) {
				if (section.isLocked()) {
					if (trigger.isShiftDown()) {
						section.reset();
					} else {
						section.setLocked(false);
					}
				} else {
					section.setLocked(true);
				}
			} else if (section.isLocked()) {
				if (trigger.isShiftDown()) {
					section.refresh4();
				} else {
					section.clear();
				}
			}
		}
		return true;
	}

	void clearIfSame(final TrainSection section) {
		if (signal == section) {
			setSignal(null);
		}
	}

	public TrainSection getSignal() {
		return signal;
	}

	public void setSignal(final TrainSection newSignal) {
		final PropertyStore old = signal;
		// The same instance is a no-op; otherwise the old registration is removed first, so only
		// the new section keeps notifying.
		if (old != newSignal) {
			if (old != null) {
				old.removeListener(listener);
			}
			signal = newSignal;
			if (newSignal != null) {
				newSignal.addListener(listener);
			}
			notifyChanged();
		}
	}

	@Override
	public void close() {
		final PropertyStore current = signal;
		if (current != null) {
			current.removeListener(listener);
			signal = null;
		}
		super.close();
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		final int level;
		TrainSection section;
		// The assignment sits inside the condition, so the section is read only when the mode is
		// online.
		if (visitor.getMode().isOnline() && (section = getSignal()) != null && section.isLocked()) {
			level = section.size();
		} else {
			level = -1;
		}
		visitor.drawLevel(getBounds(), level);
	}
}
