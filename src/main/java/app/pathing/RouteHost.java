package app.pathing;

import app.collect.immutable.ImmutableList;
import app.layout.model2.TrackConnection;

/**
 * A host that permits visitors
 */
public interface RouteHost {
	/**
	 * Retrieves location of this host.
	 *
	 * @return current position
	 */
	TrackConnection getPosition();

	/**
	 * Paths offered to visitors from this host's position.
	 */
	ImmutableList<RouteBlock> getPaths();

	void reset();
}
