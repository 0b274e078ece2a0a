package app.pathing;

import app.collect.immutable.Messages;

/**
 * Specifies the type or role of the route step entry within the route sequence.
 * Route steps can be marked as starting or finishing points of a sequence.
 * See {@link app.layout.model2.CarRoute2#getSettings() setting}.
 */
public enum RouteMarker {
	/** The route step is part of a standard route sequence. */
	NONE,
	/** The route step is the start of a route sequence. */
	START,
	/** The route step is the end of a route sequence. */
	FINISH,
	/** The route step ends one route sequence and starts the next. */
	FINISH_START("finish.start");
	
	private final String label;
	
	private RouteMarker() {
		// The key is the lower-cased name, e.g. START gives "route.marker.start".
		this.label = Messages.translate("route.marker." + name().toLowerCase());
	}

	private RouteMarker(final String key) {
		// FINISH_START passes "finish.start" instead of its lower-cased name.
		this.label = Messages.translate("route.marker." + key);
	}

	/**
	 * FINISH_START counts as both a finish and a start.
	 */
	public boolean isFinish() {
		return this == FINISH || this == FINISH_START;
	}

	public boolean isNone() {
		return this == NONE;
	}

	@Override
	public String toString() {
		return this.label;
	}

	public boolean isStart() {
		return this == START || this == FINISH_START;
	}
}
