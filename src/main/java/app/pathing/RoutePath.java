/*
 * Holds a route found between two sensed blocks: either one selected TrackRoute in head, or
 * alternatives from which advance picks one that is fully free. The factories search the track
 * graph from the start block's link for group nodes at the target and build one TrackRoute per
 * node. They return the shared NONE when nothing usable is found, and EMPTY when the target is
 * reached directly with no positions in between. forSensors and betweenSensors first resolve the
 * travel direction and treat turntables separately.
 */
package app.pathing;

import app.layout.model2.Block;
import app.layout.model2.BlockPosition;
import app.layout.model2.Locomotive4;
import app.layout.model2.RouteUtil;
import app.layout.model2.RouteUtils2;
import app.layout.model2.Sensing;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.TrackNode;
import app.signal.ElementKind;
import app.signal.RouteUtils;
import app.signal.TrackSearch;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;

import java.util.Objects;
import java.util.Set;

/**
 * Abstracts a route or a set of alternative routes.
 */
public final class RoutePath {
	/**
	 * NONE has no head, so hasNoPath is true. EMPTY has an empty head, so it is an empty path but
	 * not a missing one. UNCHANGED is the same instance as EMPTY, so the two cannot be told apart.
	 */
	private static final RoutePath NONE = new RoutePath(null, ImmutableList.empty());
	private static final RoutePath EMPTY = new RoutePath(TrackRoute.EMPTY, ImmutableList.empty());
	private static final RoutePath UNCHANGED = EMPTY;
	private final ImmutableList<TrackRoute> alternatives;
	/**
	 * advance replaces head, but only when alternatives exist, so the shared constants are never
	 * changed.
	 */
	private TrackRoute head;
	
	private RoutePath(TrackRoute head, ImmutableList<TrackRoute> trackInfo) {
		this.head = head;
		this.alternatives = trackInfo;
	}
	
	public void collectLines(Set<Block> set) {
		// When alternatives exist, they are collected and head is ignored.
		if (alternatives.isEmpty()) {
			if (head != null) {
				head.collectInto(set);
			}
		} else {
			alternatives.forEach(item -> item.collectInto(set));
		}
	}
	
	/**
	 * @return the selected route, or an empty route if none is selected
	 */
	public TrackRoute getHead() {
		return Objects.requireNonNullElse(head, TrackRoute.EMPTY);
	}
	
	public boolean isEmptyPath() {
		return (head == null || head.isEmpty()) && alternatives.isEmpty();
	}
	
	public boolean hasNoPath() {
		return head == null && alternatives.isEmpty();
	}
	
	/**
	 * With alternatives, any fully free one becomes head and true is returned. Without them, this
	 * only reports whether head is fully free.
	 */
	public boolean advance() {
		if (alternatives.isEmpty()) {
			return head != null && head.isAllFree();
			
		} else {
			TrackRoute route = alternatives.findAnyMatch(TrackRoute::isAllFree);
			if (route != null) {
				head = route;
				return true;
				
			} else {
				return false;
			}
		}
	}
	
	public static RoutePath betweenSensors(Sensing from, Sensing to) {
		Locomotive4 old = from.getSensorState();
		Locomotive4 target = to.getSensorState();
		TrackSide sensor;
		// A turntable target takes its side from both blocks. A turntable origin takes its start
		// from resolveEndpoint instead of resolveDirection.
		if (target.getCapability().isTurntable()) {
			sensor = RouteUtils.getBothDirections(old, target);
		} else {
			sensor = to.getSensor();
		}
		
		return between(old,
				old.getCapability().isTurntable() ? RouteUtils.resolveEndpoint(old, target, ElementKind.ROUTE) : TrackSearch.resolveDirection(old, from.getSensor(), target, sensor),
				target, sensor);
	}
	
	public static RoutePath between(Locomotive4 from, TrackSide fromSide, Locomotive4 to, TrackSide toSide) {
		TrackNode previous = RouteUtils2.getLinkAt(from, fromSide);
		if (previous == null || !previous.isValid()) {
			// no usable link at the start
			return NONE;

		} else if (previous instanceof GroupNode) {
			// A direct group link means the target is adjacent: EMPTY if its side covers the
			// opposite of toSide, otherwise NONE.
			GroupNode node = (GroupNode) previous;
			if (node.getElement() == to && node.getSide().covers(toSide.opposite())) {
				return EMPTY;
			} else {
				return NONE;
			}
		}
		
		ListDeque<GroupNode> items = ListDeque.withCapacity(4);
		// For a directional target side, only groups covering the opposite side are kept;
		// otherwise any side matches. Forbidden choices are always skipped. The visitors return
		// null so the search does not stop at the first match.
		if (toSide.isDirectional()) {
			TrackSide collectSide = toSide.opposite();
			previous.findFirst(node -> {
				GroupNode group = node;
				if (group.getElement() == to && !group.getChoice().isForbidden() && group.getSide().covers(collectSide)) {
					items.add(group);
				}
				return null;
			});
			
		} else {
			previous.findFirst(node -> {
				GroupNode group = node;
				if (group.getElement() == to && !group.getChoice().isForbidden()) {
					items.add(group);
				}
				return null;
			});
		}
		
		int sz = items.size();
		if (sz == 0) {
			return NONE;
		}
		
		ListDeque<BlockPosition> items2 = ListDeque.empty();
		// A single match gives one route, or EMPTY if it yields no block positions.
		if (sz == 1) {
			GroupNode item = items.firstElement();
			RouteUtil.collectRoutes(items2, item, from);
			
			if (items2.isEmpty()) {
				return EMPTY;
			}
			
			ImmutableList<BlockPosition> list = ImmutableList.copyOfIndexed(items2);
			return ofRoute(TrackRoute.of(list));
			
		} else {
			// Several matches are sorted naturally. If the first is an exception choice, trailing
			// exception choices are dropped. Example: three exception choices lose the third (two
			// left), then the second (one left), and the first is routed alone.
			items.sortNatural();
			GroupNode node = items.firstElement();
			if (node.getChoice().isException()) {
				// drop trailing unavailable candidates; if only the first remains, use it alone
				while (items.lastElement().getChoice().isException()) {
					items.removeTail();
					if (--sz == 1) {
						RouteUtil.collectRoutes(items2, node, from);
						ImmutableList<BlockPosition> list = ImmutableList.copyOfIndexed(items2);
						return ofRoute(TrackRoute.of(list));
					}
				}
			}
		
			ImmutableList<TrackRoute> paths = ImmutableList.mapCollectionNonNull(items, newNode -> {
				// items2 is cleared before each node so one candidate's positions do not carry
				// into the next.
				items2.clear();
				RouteUtil.collectRoutes(items2, newNode, from);
				ImmutableList<BlockPosition> list = ImmutableList.copyOfIndexed(items2);
				return TrackRoute.of(list);
			});
			
			// The result has no head until advance chooses one of the alternatives.
			return new RoutePath(null, paths);
		}
	}
	
	/**
	 * A null route maps to NONE and an empty one to the shared EMPTY.
	 */
	public static RoutePath ofRoute(TrackRoute route) {
		if (route == null) {
			return NONE;
		}
		
		if (route.isEmpty()) {
			return EMPTY;
		}
		
		return new RoutePath(route, ImmutableList.empty());
	}
	
	/**
	 * If either end is a turntable, the result is UNCHANGED; an unresolved direction gives NONE. A
	 * direction equal to fromSide gives the forward route. A differing single direction is
	 * followed only when multiple is set.
	 */
	public static RoutePath forSensors(Sensing train, Sensing sensor, boolean multiple) {
		Locomotive4 from = train.getSensorState();
		if (from.getCapability().isTurntable()) {
			return UNCHANGED;
		}
		
		Locomotive4 to = sensor.getSensorState();
		if (to.getCapability().isTurntable()) {
			return UNCHANGED;
		}
		
		TrackSide fromSide = train.getSensor();
		TrackSide toSide = sensor.getSensor();
		
		TrackSide direction = TrackSearch.resolveDirection(from, fromSide, to, toSide);
		if (!direction.isSet()) {
			return NONE;
			
		} else if (direction == fromSide) {
			// forward route
			return between(from, fromSide, to, toSide);
			
		} else if (multiple && !direction.isBoth()) {
			return between(from, direction, to, toSide);
			
		} else {
			// continuing
			return UNCHANGED;
		}
	}
	
	@Override
	public String toString() {
		return "Path= " + head;
	}
	
}
