package accessory.pm32;

import app.layout.model2.AccessoryState;
import app.layout.model2.Block;
import app.layout.model2.RelayType;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the currently selected relay and switches the relay outputs
 * 
 */
public class RelayState {
	/** Device */
	private final SignalFactory device;
	/** Currently active block */
	private final AtomicReference<SignalSource> current;

	/**
	 * Create new instance
	 * 
	 * @param device
	 *            The device
	 */
	public RelayState(SignalFactory device) {
		this.device = device;
		// The current relay is held atomically, so swap, claim and release each take effect as one
		// step.
		this.current = new AtomicReference<SignalSource>();
	}

	/**
	 * Get state depending on route type
	 * 
	 * @param cell
	 *            The source
	 * @param route
	 *            The target
	 * @return The state
	 */
	public static final AccessoryState stateFor(SignalSource cell,
			boolean route) {
		// ON_OFF maps to ACTIVE/INACTIVE and A_B to GREEN/RED. Any other type gives NONE.
		RelayType aspect = cell.getAspect();
		AccessoryState desired;
		switch (aspect) {
		case ON_OFF:
			desired = route ? AccessoryState.ACTIVE : AccessoryState.INACTIVE;
			break;
		case A_B:
			desired = route ? AccessoryState.GREEN : AccessoryState.RED;
			break;
		default:
			desired = AccessoryState.NONE;
			break;
		}
		return desired;
	}

	/**
	 * Check the state depending on route type
	 * 
	 * @param cell
	 *            The source
	 * @param route
	 *            The target
	 * @return <code>true</code> for active route state
	 */
	public static boolean isActive(SignalSource cell, AccessoryState route) {
		// A_B relays count green as active. Others use isActive3.
		return cell.getAspect().isAB() ? route.isGreen() : route.isActive3();
	}

	/**
	 * Change current state
	 * 
	 * @param cell
	 *            The block
	 */
	public final void select(SignalSource cell) {
		// Swap first, then switch the old relay off before the new one on. Selecting the current
		// relay again does nothing.
		SignalSource old = swap(cell);
		if (cell == old) {
			return;
		}

		if (old != null) {
			setState(old, false);
		}
		if (cell != null) {
			setState(cell, true);
		}
	}

	/**
	 * Change current block
	 * 
	 * @param cell
	 *            The new block
	 * @return The previous block
	 */
	protected final SignalSource swap(SignalSource cell) {
		return this.current.getAndSet(cell);
	}

	/**
	 * @return The current block
	 */
	public final SignalSource getCurrent() {
		return this.current.get();
	}

	/**
	 * Claim these as current device
	 * 
	 * @param cell
	 *            The cell
	 * @return <code>true</code> on success
	 */
	protected final boolean claim(SignalSource cell) {
		// Succeeds only while no relay is current.
		return this.current.compareAndSet(null, cell);
	}

	/**
	 * Check if the current block is occupied
	 * 
	 * @return Is busy
	 */
	protected final boolean isBusy() {
		Block state = this.current.get();
		return state != null && state.getDirection().isOccupied();
	}

	/**
	 * Set state for an index
	 * 
	 * @param cell
	 *            The block
	 * @param route
	 *            The target
	 */
	protected final void applyState(SignalSource cell, AccessoryState route) {
		// Addresses the output by the cell's index, unlike applyOutput.
		this.device.setStateAt(cell, route, cell.getIndex());
	}

	/**
	 * Set state for a block
	 * 
	 * @param cell
	 *            The block
	 * @param active
	 *            The target
	 */
	protected final void setState(SignalSource cell, boolean active) {
		AccessoryState route = stateFor(cell, active);
		applyState(cell, route);
	}

	/**
	 * Set state for current route
	 * 
	 * @param cell
	 *            The block
	 * @param route
	 *            The target
	 */
	protected final void applyOutput(SignalSource cell, AccessoryState route) {
		this.device.setState(cell, route);
	}

	/**
	 * Set state for current route
	 * 
	 * @param cell
	 *            The block
	 * @param active
	 *            The target
	 */
	protected final void setOutput(SignalSource cell, boolean active) {
		AccessoryState route = stateFor(cell, active);
		applyOutput(cell, route);
	}

	/**
	 * Release it as current device
	 * 
	 * @param cell
	 *            The cell
	 * @return <code>true</code> on success
	 */
	protected final boolean release(SignalSource cell) {
		// Clears only if this cell is current. Otherwise nothing changes and false is returned.
		return this.current.compareAndSet(cell, null);
	}
}
