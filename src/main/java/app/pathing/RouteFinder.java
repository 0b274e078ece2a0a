package app.pathing;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.RouteUtil;
import app.layout.model2.RouteUtils2;
import app.layout.model2.BlockPosition;
import app.signal.ElementKind;
import app.signal.RouteUtils;
import app.signal.TrackSearch;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.TrackNode;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class RouteFinder {
	private static final Logger logger = Logger.getLogger(RouteFinder.class.getName());
	
	private RouteFinder() {}
	
	/**
	 * Find a path from origin to endpoint and populate list specified
	 * @param origin origin for new path
	 * @param startSide edge direction from origin
	 * @param endpoint target block for new path
	 * @param endSide edge type after last block for new path
	 * @param list output list
	 */
	public static GroupNode findPath(Locomotive4 origin, TrackSide startSide, Locomotive4 endpoint, TrackSide endSide, ListDeque<BlockPosition> list) {
		// An unset start side is logged and returns null without searching.
		if (!startSide.isSet()) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Could not find path from block '" + origin.getName() + " to " + endpoint.getName());
			}
			return null;
		}
		// A turntable origin open on both sides is searched from NEXT only.
		if (startSide.isBoth() && origin.getCapability().isTurntable()) {
			startSide = TrackSide.NEXT;
			logger.fine("Path from turntable to next block '" + endpoint.getName() + "' temporarily set to next.");
		} else if (logger.isLoggable(Level.FINE)) {
			logger.fine("Path to next block '" + endpoint.getName() + "' found at side: " + startSide);
		}
		TrackNode initial = RouteUtils2.getLinkAt(origin, startSide);
		// When the first link is a single group node, no search is done. It is returned only if it
		// reaches the endpoint, its choice is not forbidden, and its side covers the opposite of
		// endSide. A both-sided endSide accepts any side.
		if (initial instanceof GroupNode) {
			GroupNode path = (GroupNode) initial;
			if (path.getElement() == endpoint && !path.getChoice().isForbidden() && (endSide.isBoth() || path.getSide().covers(endSide.opposite()))) {
				return path;
			} else {
				return null;
			}
		}
		ListDeque<GroupNode> pathList = ListDeque.empty();
		// Candidates are collected toward endSide.opposite(), and takeRoute then picks one and
		// fills list.
		TrackSearch.collectInDirection(initial, pathList, endpoint, endSide.opposite());
		GroupNode result = RouteUtil.takeRoute(origin, pathList, list);
		return result;
	}
	/**
	 * Find route between two blocks
	 * @param origin origin for the new route
	 * @param gate edge direction from origin block
	 * @param target target block for the new route
	 * @param condition edge type after last segment
	 * @return built route or null if route not found
	 */
	public static TrackRoute findRoute(Locomotive4 origin, TrackSide gate, Locomotive4 target, TrackSide condition) {
		// For a turntable origin the start side is resolved from the target alone. Other origins
		// use gate and condition.
		TrackSide startDir = origin.getCapability().isTurntable() ? RouteUtils.resolveEndpoint(origin, target, ElementKind.ROUTE) : TrackSearch.resolveDirection(origin, gate, target, condition);
		ListDeque<BlockPosition> buffer = ListDeque.empty();
		// The buffer becomes a route only when findPath succeeds. Otherwise null is returned and
		// the buffer is discarded.
		if (findPath(origin, startDir, target, condition, buffer) != null) {
			return TrackRoute.of(ImmutableList.copyOfIndexed(buffer));
		}
		return null;
	}
}
