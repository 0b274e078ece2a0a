/*
 * Attaches and detaches groups of block positions for a layout editor. canAttach tries to insert
 * every position and, if one fails, rolls back the positions it already inserted. onAttach
 * releases positions. onDetach also releases them and switches the block head to inactive if it
 * was active. Option checks and main-thread posting go through the editor's display.
 */
package app.pathing;

import app.layout.model2.AccessoryState;
import app.layout.model2.Block;
import app.layout.model2.BlockPosition;
import app.layout.model2.ControlOption;
import app.layout.model2.LayoutEditor;
import app.layout.model2.RailwayView;
import app.collect.immutable.ListDeque;

public class ItemSetController implements ItemObserver {
	private final LayoutEditor station;

	public ItemSetController(LayoutEditor station) {
		this.station = station;
	}

	private static boolean containsFor(Iterable<BlockPosition> items, Block block) {
		for (BlockPosition item : items) {
			if (item.getBlock() == block) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final synchronized void onAttach(Iterable<BlockPosition> items) {
		items.forEach(BlockPosition::release);
	}

	@Override
	public final synchronized void onDetach(Iterable<BlockPosition> items) {
		items.forEach(element -> {
			// A block is deactivated only when release reports true and its head is currently
			// ACTIVE.
			if (element.release()) {
				Block b = element.getBlock();
				if (b.getHead() == AccessoryState.ACTIVE) {
					b.switchToState(AccessoryState.INACTIVE);
				}
			}
		});
	}

	@Override
	public final boolean canAttach(Iterable<BlockPosition> items) {
		return allCanChange(items, false);
	}

	@Override
	public final boolean canDetach(Iterable<BlockPosition> items) {
		// Every position must be free; an empty iterable allows detaching.
		for (BlockPosition item : items) {
			if (!item.isFree()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final void onUpdate(Iterable<BlockPosition> items) {
		// Whether the removal is assisted follows the SET_ACCESSORY_ALWAYS option.
		applyChange(items, isSet(ControlOption.SET_ACCESSORY_ALWAYS));
	}

	protected final void runOnMain(Runnable callback) {
		getRuntime().getSettings().post(callback);
	}

	public final RailwayView getRuntime() {
		return station.getDisplay();
	}

	public LayoutEditor getStation() {
		return station;
	}
	
	public final boolean isSet(ControlOption option) {
		return getRuntime().getStates().contains(option);
	}

	protected final boolean isOwned() {
		return station.isPaused();
	}
	
	public final synchronized boolean allCanChange(Iterable<BlockPosition> items, boolean assist) {
		var updated = ListDeque.<BlockPosition>empty();
		for (var item : items) {
			if (item.insert(assist)) {
				// Inserted positions are pushed to the front, so a rollback releases them newest
				// first.
				updated.addFirst(item);
			} else {
                // A failed insert only triggers rollback when no inserted position shares its
                // block; otherwise the loop continues. Example: A in block1 inserts and B in
                // block1 fails, so the loop goes on; then C in block2 fails, so A is released
                // through onAttach and false is returned.
                if (!containsFor(updated, item.getBlock())) {
                    onAttach(updated);
                    return false;
                }
			}
		}
		
		return true;
	}

	public final void applyChange(Iterable<BlockPosition> items, boolean assist) {
		items.forEach(item -> item.remove(assist));
	}
	
}
