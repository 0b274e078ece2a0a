/*
 * A widget bound to at most one Accessory. setSelection moves an inner listener from the old
 * accessory to the new one and marks the widget changed. Station changes mark it changed again,
 * and a released accessory is unbound later through a deferred call. Primary input sets station
 * states, and drawing uses the accessory's state only when online.
 */
package app.diagram.view;

import app.event.listener.StationListener;
import app.event.listener.StationListenerAdapter;
import app.layout.model2.Accessory;
import app.layout.model2.StationState;

/**
 * <strong>SelectionItem</strong> - draws an {@link Accessory} and handles control input
 * commands
 *
 */
public final class SelectionItem extends DirectionBase implements InputHandler {

	private final StationListener	listener;
	private Accessory		selection;

	public SelectionItem() {
		super();
		this.listener = new StationListenerAdapter() {

			private void detach(Accessory selection) {
				SelectionItem.this.onSelectionRemoved(selection);
			}

			@Override
			public void onStationChanged(Accessory select) {
				notifyChanged();
			}

			@Override
			public void released(Accessory select) {
				// Deferred; onSelectionRemoved then ignores an accessory that has already been
				// replaced.
				defer(() -> detach(select));
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public boolean handleInput(InputEvent act) {
		boolean handled;
		// Any primary event is handled, even when nothing is bound.
		if (handled = act.isPrimary()) {
			final Accessory data = getSelection();
			if (data != null) {
				// The three checks are independent, so one event can set several states in order.
				// Example: a direct release that is also a double click sets FINISH, then PASS,
				// and ends at NORMAL.
				if (act.isRelease()) {
					data.setState(StationState.FINISH);
				}
				if (act.isDirect()) {
					data.setState(StationState.PASS);
				}
				if (act.getClickCount() == 2) {
					data.setState(StationState.NORMAL);
				}
			}
		}
		return handled;
	}

	public Accessory getSelection() {
		return this.selection;
	}

	public void setSelection(Accessory data) {
		final Accessory current = this.selection;
		// The same instance is a no-op, so the listener is not added twice.
		if (current != data) {
			if (current != null) {
				current.removeListener(this.listener);
			}
			this.selection = data;
			if (data != null) {
				data.addListener(this.listener);
			}
			notifyChanged();
		}
	}

	/**
	 * Model notification.
	 *
	 * @param data the {@link Accessory} having been deleted
	 */
	void onSelectionRemoved(Accessory data) {
		if (this.selection == data) {
			setSelection(null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		final Accessory current = this.selection;
		// Unlike setSelection, close unbinds without calling notifyChanged.
		if (current != null) {
			current.removeListener(this.listener);
			this.selection = null;
		}
		super.close();
	}

	/** {@inheritDoc} */
	@Override
	public DrawOrder getType() {
		return DrawOrder.SELECTION;
	}

	/** {@inheritDoc} */
	@Override
	public void draw(ControlVisitor g) {
		final Rect2 shape = getBounds();
		StationState state;
		Accessory selection;
		// Offline or unbound, the selection is drawn as UNKNOWN.
		if (g.getMode().isOnline() && (selection = getSelection()) != null) {
			state = selection.getState();
		} else {
			state = StationState.UNKNOWN;
		}
		g.drawSelection(shape, state);
	}
}
