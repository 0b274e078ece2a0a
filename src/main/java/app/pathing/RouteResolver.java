/*
 * Tracks the vehicle's current track location and the candidate locations reachable from it, and
 * leaves it to subclasses to turn these into a lane. initCandidates seeds the location from the
 * reservation's control device, and isReady stays false until a location is set. Each laneFor call
 * first moves the location when the device has changed, preferring a matching candidate, then
 * hands both to buildLane.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackLocation;
import app.layout.model2.TrackSide;
import app.signal.Lane;

/**
 * Base class for route-based route controllers. 
 */
public abstract class RouteResolver extends RouteController {
	
	private TrackLocation current;
	
	private ImmutableList<TrackLocation> candidates;

	public RouteResolver(RouteController2 context) {
		super(context);
	}

	private void updateCurrent(RailDevice newNode) {
		// With no candidates, current is not moved even when the device differs.
		if (candidates.isEmpty()) {
			return;
		}
		final TrackSide side = newNode.getFilter();
		for (final TrackLocation check : candidates) {
			if (check.isAt(newNode, side)) {
				setCurrent(check);
				candidates = this.candidatesFor(check);
				return;
			}
		}
		// The device is not among the candidates, so current jumps there directly and the
		// candidates are dropped. Later moves then end at the empty check above.
		setCurrent(TrackLocation.of(newNode, side));
		candidates = ImmutableList.empty();
	}

	@Override
	public final synchronized Lane laneFor(RailDevice node) {
		refreshCurrent(node);
		return buildLane(current, candidates);
	}

	@Override
	public final boolean isReady() {
		return current != null;
	}
	
	protected abstract Lane buildLane(TrackLocation current, ImmutableList<TrackLocation> candidates);

	protected final synchronized void refreshCurrent(RailDevice node) {
		// Compares devices by reference, and needs current to have been set beforehand.
		if (current.getNode() != node) {
			updateCurrent(node);
		}
	}

	protected void setCurrent(TrackLocation current) {
		this.current = current;
	}

	protected abstract ImmutableList<TrackLocation> candidatesFor(TrackLocation start);

	protected final synchronized boolean hasCandidates() {
		return !candidates.isEmpty();
	}

	protected void initCandidates() {
		final RailDevice node = getContext().getReservation().getControl();
		// Without a control device, current stays null and isReady reports false.
		if (node != null) {
			final TrackSide side = node.getFilter();
			setCurrentInit(new TrackLocation(node, side));
			candidates = candidatesFor(current);
		}
	}

	protected void setCurrentInit(TrackLocation start) {
		this.current = start;
	}
}
