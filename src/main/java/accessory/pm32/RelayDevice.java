package accessory.pm32;

import app.event.listener.BlockListener;
import app.event.listener.BlockListenerAdapter;
import app.layout.model2.AccessoryState;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.BlockProperty;
import app.layout.model2.Locomotive4;
import app.layout.model2.ObjectType;
import app.layout.model2.SignalSource;
import app.layout.model2.TrainBlockManager;
import app.station.BaseAccessory;
import app.station.DelayedCommandListener;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Relay decoder, handles relays with relay groups and forwards other requests
 * to the base device.
 * 
 */
@SuppressWarnings("hiding")
public final class RelayDevice extends DelayedCommandListener implements
		RelaySink {
	/**
	 * Relay blocks are routed through RelayControl. Its direct sends come back through send(),
	 * which goes to the base device, not back into setSwitch.
	 */
	private static final Logger LOG11 = Logger.getLogger(RelayDevice.class
			.getName());

	/** Relay control */
	private final RelayControl relayControl;
	/**
	 * Block listener, to link relay groups with the blocks
	 */
	private final BlockListener listener;

	/**
	 * Create new instance
	 * 
	 * @param config
	 *            The base device
	 */
	public RelayDevice(BaseAccessory config) {
		super(config);
		// Groups are built from the current blocks at construction. Block events arrive only after
		// onStart adds the listener.
		relayControl = new RelayControl(getAttachmentStore(), this);
		this.listener = new BlockListenerAdapter() {

			@Override
			public void blockAdded(TrainBlockManager clock, Locomotive4 track) {
				if (RelayDevice.this.isOwnedByPlayer(track)) {
					RelayDevice.this.getRelayControl().onAdded(track);
				}
			}

			@Override
			public void blocksChanged(TrainBlockManager clock) {
				RelayDevice.this.getRelayControl().reload(
						RelayDevice.this.getTrainBlockList());
			}

			@Override
			public void blockRemoved(TrainBlockManager clock, Locomotive4 track) {
				if (RelayDevice.this.isOwnedByPlayer(track)) {
					RelayDevice.this.getRelayControl().onRemoved(track);
				}
			}

			@Override
			public void blockDefinitionChanged(TrainBlockManager cell, Locomotive4 track,
					BlockProperty property, Object value) {
				if (RelayDevice.this.isOwnedByPlayer(track)) {
					RelayDevice.this.applyChange(track, property, value);
				}
			}
		};
		relayControl.reload(getTrainBlockList());
	}

	@Override
	public void setSwitch(Block block, ObjectType target, int speed)
			throws IOException {
		// Only relay blocks with an accessory target go through group handling.
		if (block instanceof SignalSource
				&& target instanceof AccessoryState) {
			relayControl.route((SignalSource) block, (AccessoryState) target, speed);
			return;
		}
		send(block, target, speed);
	}

	@Override
	public void send(Block block, ObjectType target, int speed)
			throws IOException {
		// Calls the base setSwitch directly, so sends from RelayControl never loop back into route.
		super.setSwitch(block, target, speed);
	}

	/**
	 * Consume change of a property
	 * 
	 * @param sender
	 *            The changed object
	 * @param property
	 *            The property
	 * @param oldValue
	 *            The old value
	 */
	final void applyChange(Locomotive4 sender, BlockProperty property,
			Object oldValue) {
		// oldValue is the previous AddressChain for ADDRESS and the previous SignalSource for
		// RELAY. A missing relay or address means the change is ignored.
		switch (property) {
		case ADDRESS: {
			SignalSource cell = sender.getRelay();
			if (cell != null) {
				AddressChain old = (AddressChain) oldValue;
				AddressChain now = sender.getAddressChain();
				relayControl.onChanged(cell, old, now);
			}
			break;
		}

		case RELAY: {
			AddressChain address = sender.getAddressChain();
			if (address != null) {
				SignalSource old = (SignalSource) oldValue;
				SignalSource now = sender.getRelay();
				relayControl.onRelayChanged(address, old, now);
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * @return The relayControl
	 */
	final RelayControl getRelayControl() {
		return relayControl;
	}

	@Override
	public void close() {
		LOG11.config("Close");
		// Same condition as onStart, so the listener is removed only if it was added.
		if (hasVehicles()) {
			getTrainBlockStore().removeListener(listener);
		}
		super.close();
	}

	@Override
	public void onStart() {
		LOG11.config("Init");
		if (hasVehicles()) {
			getTrainBlockStore().addListener(listener);
		}
	}
}
