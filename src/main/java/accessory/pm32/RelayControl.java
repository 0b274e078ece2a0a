package accessory.pm32;

import app.collect.immutable.Comparisons;
import app.collect.immutable.MapFactory;
import app.event.listener.OptionListener;
import app.event.listener.EngineListenerBase;
import app.layout.model2.AccessoryState;
import app.layout.model2.AddressChain;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.Locomotive4;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Relay group management
 * 
 */
@SuppressWarnings("hiding")
public final class RelayControl {
	/** Device reference */
	private final SignalFactory device;
	/** Output listener */
	private final RelaySink listener;
	/** Group instances */
	private final Map<AddressChain, RelayGroup> statesByAddress;
	/** Cache */
	private final Map<SignalSource, RelayGroup> statesByCell;

	/**
	 * Create new instance
	 * 
	 * @param device
	 *            The device
	 * @param listener
	 *            The listener
	 */
	public RelayControl(SignalFactory device, RelaySink listener) {
		// Two indexes are kept: groups by address, and groups by cell. A cell is in statesByCell
		// only after its group accepted it. Public mutators synchronize on this instance.
		this.device = device;
		this.listener = listener;
		this.statesByAddress = MapFactory.newHashMap();
		this.statesByCell = MapFactory.newHashMap();
	}

	/**
	 * Register a cell to the group with an address
	 * 
	 * @param cell
	 *            The cell
	 * @param address
	 *            The address
	 * @return The group
	 */
	private RelayGroup register(SignalSource cell, AddressChain address) {
		// Creates the group if absent. The cell is mapped only when addRelay reports it as added.
		RelayGroup group = lookup(address, true);
		if (group.addRelay(cell)) {
			statesByCell.put(cell, group);
		}
		return group;
	}

	/**
	 * Locate or create a group for an address
	 * 
	 * @param address
	 *            The address to look for
	 * @param create
	 *            <code>true</code> to create non existing group
	 * @return The group or <code>null</code>
	 */
	private RelayGroup lookup(AddressChain address, boolean create) {
		RelayGroup group = statesByAddress.get(address);
		if (group == null && create) {
			group = new RelayGroup(device, address.getAddress());
			statesByAddress.put(address, group);
		}
		return group;
	}

	/**
	 * Remove a cell and the group if it has no members left
	 * 
	 * @param cell
	 *            The cell
	 * @param address
	 *            The address
	 */
	private void unregister(SignalSource cell, AddressChain address) {
		RelayGroup group = lookup(address, false);
		if (group != null) {
			// The group is dropped once removing this cell left it empty.
			if (group.removeRelay(cell) && group.hasNoRelays()) {
				statesByAddress.remove(address);
			}
			// Only remove the mapping if it still points here, so a cell already moved to another
			// group keeps its new mapping.
			if (statesByCell.get(cell) == group) {
				statesByCell.remove(cell);
			}
		}
	}

	/**
	 * Register a new block with the relay groups
	 * 
	 * @param track
	 *            The track block
	 */
	public void onAdded(Locomotive4 track) {
		AddressChain address = track.getAddressChain();
		if (address != null) {
			SignalSource cell = track.getRelay();
			if (cell != null) {
				synchronized (this) {
					register(cell, address);
				}
			}
		}
	}

	/**
	 * Handle address changes
	 * 
	 * @param cell
	 *            The cell
	 * @param oldAddress
	 *            Old address
	 * @param address
	 *            New address
	 */
	public synchronized void onChanged(SignalSource cell,
			AddressChain oldAddress, AddressChain address) {
		// Equal addresses, including both null, change nothing.
		if (Comparisons.equalObjects(oldAddress, address)) {
			return;
		}
		if (address != null) {
			// Register under the new address first. The cell mapping then points to the new group,
			// so unregister below leaves it in place.
			register(cell, address);
		}
		if (oldAddress != null) {
			unregister(cell, oldAddress);
		}
	}

	/**
	 * Remove all groups
	 */
	public synchronized void clear() {
		statesByAddress.clear();
		statesByCell.clear();
	}

	/**
	 * Get the group for a cell
	 * 
	 * @param cell
	 *            The cell
	 * @return The group or <code>null</code>
	 */
	public synchronized RelayGroup getState(SignalSource cell) {
		return statesByCell.get(cell);
	}

	/**
	 * Rebuild the groups from the blocks
	 * 
	 * @param blocks
	 *            The blocks
	 */
	public synchronized void reload(Collection<Locomotive4> blocks) {
		clear();

		for (Locomotive4 block : blocks) {
			SignalSource cell = block.getRelay();
			if (cell != null) {
				AddressChain address = block.getAddressChain();
				if (address != null) {
					register(cell, address);
				}
			}
		}

		// Groups are not empty
		for (RelayGroup group : statesByAddress.values()) {
			group.initRelays();
		}
	}

	/**
	 * Handle change of linked relay
	 * 
	 * @param address
	 *            The relay group
	 * @param oldRelay
	 *            Old relay
	 * @param relay
	 *            New relay or <code>null</code>
	 */
	public synchronized void onRelayChanged(AddressChain address,
			SignalSource oldRelay, SignalSource relay) {
		// Also covers both being null. A relay replaced within the same group keeps the group
		// alive even if the old one was its last member.
		if (oldRelay == relay) {
			return;
		}

		if (relay != null) {
			RelayGroup group = register(relay, address);
			if (oldRelay != null) {
				group.removeRelay(oldRelay);
				if (statesByCell.get(oldRelay) == group) {
					statesByCell.remove(oldRelay);
				}
			}
		} else {
			unregister(oldRelay, address);
		}
	}

	/**
	 * Block removed, no longer present
	 * 
	 * @param track
	 *            The track block
	 */
	public void onRemoved(Locomotive4 track) {
		AddressChain address = track.getAddressChain();
		if (address != null) {
			SignalSource cell = track.getRelay();
			if (cell != null) {
				synchronized (this) {
					unregister(cell, address);
				}
			}
		}
	}

	/**
	 * Try a route activation on signal
	 * 
	 * @param source
	 *            The relay
	 * @param target
	 *            The target state
	 * @param speed
	 *            speed
	 * @throws IOException
	 *             On error
	 */
	public void route(SignalSource source, AccessoryState target, int speed)
			throws IOException {
		// This method is not synchronized as a whole; only the group lookup takes the lock.
		RelayGroup group = getState(source);
		// not managed or only one relay in the group
		if (group == null || group.getRelayCount() == 1) {
			listener.send(source, target, speed);
			return;
		}

		// A non-active target gives up the current role only if this relay held it, and is then
		// sent unchanged.
		if (!RelayState.isActive(source, target)) {
			group.release(source);
			listener.send(source, target, speed);
			return;
		}

		// Check whether another relay is still occupied
		SignalSource previous = group.getCurrent();
		if (previous != null && previous != source
				&& previous.getDirection().isOccupied()) {
			EngineListenerBase listener = new OptionListener() {
				@Override
				public void onOptionsChanged(Block block,
						AddressOptions oldOption) {
					if (block.getDirection().isFree()) {
						block.removeListener(this);
						source.switchToState(target);
					}
				}
			};
			// Wait until other block is free
			previous.addListener(listener);
			// A direct call covers the block becoming free between the check above and adding the
			// listener.
			listener.onOptionsChanged(previous, null);
			return;
		}

		// Make this relay the current one, the previous one is switched off
		previous = group.swap(source);
		if (previous == null || previous == source) {
			listener.send(source, target, speed);
			return;
		}

		AccessoryState otherState = RelayState.stateFor(previous, false);

		OptionListener listener = new OptionListener() {
			@Override
			public void onStateChanged(Block block) {
				// Wait until other block is switched off
				if (block.getHead() == otherState) {
					block.removeListener(this);
					source.switchToState(target);
				}
			}
		};

		// The listener is added before the previous relay is switched off, so its state change
		// cannot be missed.
		group.applyOutput(source, target);
		previous.addListener(listener);
		previous.switchToState(otherState);
	}

	@Override
	public String toString() {
		return "Relay control:" + statesByAddress;
	}
}
