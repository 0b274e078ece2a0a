/*
 * Declares the callbacks a locomotive-related manager receives, combining the TrainBlockManager
 * contract with an EventListener over Locomotive4 and BlockProperty. Most methods take the
 * locomotive first, several pass both an old and a new value, and updateWaits and updateTrains
 * report a boolean result.
 */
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

public interface LocomotiveListener extends TrainBlockManager, EventListener<Locomotive4, BlockProperty, BlockListener> {

	void assignLocomotive(Locomotive4 locomotive, RollingStock train);

	/**
	 * The old locomotive comes before the new one.
	 */
	void addReservation(Locomotive4 oldLocomotive, Locomotive4 newLocomotive);

	void applyWired(Locomotive4 locomotive, boolean active);

	void addRelease(Locomotive4 locomotive, boolean lockedButton);

	boolean updateWaits(Locomotive4 locomotive, Combiner<Locomotive4, EmptyAwareSet> combiner);

	boolean updateTrains(Locomotive4 locomotive, TrackItemListener event);

	void applyBoosterState(Locomotive4 locomotive, BoosterState state);

	/**
	 * Carries a step value alongside the locomotive and its train.
	 */
	void setLocomotiveIndex(Locomotive4 locomotive, RollingStock train, int originalStep);

	void linkAccessory(Accessory accessory, Locomotive4 direction);

	/**
	 * Receives two rolling stock values besides the locomotive: reverseOrigin and normalized.
	 */
	void replaceLocomotive(Locomotive4 locomotive, RollingStock reverseOrigin, RollingStock normalized);

	/**
	 * Receives the previous item set, not the new one.
	 */
	void setWaits(Locomotive4 locomotive, EmptyAwareSet oldItems);

	void addAdjacentReservation(Locomotive4 locomotive, boolean enabled);

	void releaseRouteItems(Locomotive4 locomotive, RollingStock clearedTrain);

	/**
	 * The address comes first and the locomotive second, like `linkAccessory`.
	 */
	void updateAddresses(AddressChain address, Locomotive4 locomotive);

	/**
	 * Receives the previous train sequence as oldValue.
	 */
	void requestTrains(Locomotive4 locomotive, TrainSequence oldValue);

}
