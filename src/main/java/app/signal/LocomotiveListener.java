package app.signal;

import app.event.listener.BlockListener;
import app.layout.model2.AddressChain;
import app.layout.model2.BlockProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.Combiner;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.EventListener;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.TrackItemListener;
import app.layout.model2.TrainBlockManager;
import app.layout.model2.TrainSequence;
import app.station.Accessory;

/**
 * Callbacks a block-side manager receives about a `Locomotive4` and its train, in addition to the
 * generic property events for `BlockProperty`.
 */
public interface LocomotiveListener extends TrainBlockManager, EventListener<Locomotive4, BlockProperty, BlockListener> {

	void onTrainSet(Locomotive4 locomotive, RollingStock train);

	void onLocomotiveChanged(Locomotive4 oldLocomotive, Locomotive4 newLocomotive);

	void onActiveChanged(Locomotive4 locomotive, boolean active);

	void onLockedChanged(Locomotive4 locomotive, boolean lockedButton);

	boolean tryCombine(Locomotive4 locomotive, Combiner<Locomotive4, EmptyAwareSet> combiner);

	boolean tryHandleEvent(Locomotive4 locomotive, TrackItemListener event);

	void onBoosterState(Locomotive4 locomotive, BoosterState state);

	void onTrainStep(Locomotive4 locomotive, RollingStock train, int originalStep);

	/**
	 * The accessory comes first and the locomotive second, unlike most methods here.
	 */
	void onAccessoryChanged(Accessory accessory, Locomotive4 direction);

	void onTrainSwapped(Locomotive4 locomotive, RollingStock reverseOrigin, RollingStock normalized);

	void onItemsChanged(Locomotive4 locomotive, EmptyAwareSet oldItems);

	void onEnabledChanged(Locomotive4 locomotive, boolean enabled);

	void onTrainCleared(Locomotive4 locomotive, RollingStock clearedTrain);

	/**
	 * The address comes first and the locomotive second, like `onAccessoryChanged`.
	 */
	void onAddressChanged(AddressChain address, Locomotive4 locomotive);

	void onSequenceChanged(Locomotive4 locomotive, TrainSequence oldValue);

}
