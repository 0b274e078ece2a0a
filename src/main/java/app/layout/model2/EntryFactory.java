package app.layout.model2;

import app.event.listener.LocomotiveObserver;
import app.collect.immutable.ImmutableList;
import app.signal.BoundedQueue;


public interface EntryFactory extends RouteSlot<Train, LocomotiveObserver>, LocomotiveListener<Train>{

	/**
	 * Builds a Train from its name, description, type, active flag and direction.
	 */
	Train create(final String name, final String description, final LocomotiveType type, final boolean active, final Direction direction);

	ImmutableList<BoundedQueue<Train>> getQueues();

	boolean add(Train train);
}
