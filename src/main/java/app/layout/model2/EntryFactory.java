package app.layout.model2;

import app.event.listener.LocomotiveObserver;
import app.collect.immutable.ImmutableList;
import app.signal.BoundedQueue;
import app.station.Accessory;


public interface EntryFactory extends RouteSlot<Train, LocomotiveObserver>, LocomotiveListener<Train>{

	/**
	 * Builds a Train from its name, description, type, active flag and direction.
	 */
	Train create(final String name, final String description, final LocomotiveType type, final boolean active, final Direction direction);

	ImmutableList<BoundedQueue<Train>> getQueues();

	/**
	 * The owner interface's index of locomotives by address (null when it has none).
	 */
	BoundedQueue<Train> forOwner(Accessory owner);

	boolean add(Train train);

	/**
	 * Tells the listeners that the locomotive was added (callers that create one and set it up
	 * before announcing it).
	 */
	void notifyAdded(Train train);
}
