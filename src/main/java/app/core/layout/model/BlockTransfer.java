package app.core.layout.model;

import app.layout.model2.Locomotive4;
import app.station.Accessory;
import app.station.DeviceStatus;

/**
 * Hand-over of a block: whether the interface a transfer runs through can be used, and the
 * change of the block a block belongs to (its parent), as a relay selects it.
 */
public final class BlockTransfer {

	private BlockTransfer() {
	}

	/**
	 * Whether the interface can be used (DeviceStatus.isInitialized); without an interface there
	 * is nothing to wait for.
	 */
	public static boolean isReady(Accessory accessory) {
		return accessory == null || DeviceStatus.isInitialized(accessory);
	}

	/**
	 * Makes parent the parent of block; the request goes through the block's registry.
	 */
	public static void transfer(Locomotive4 block, Locomotive4 parent) {
		block.setParent(parent);
	}
}
