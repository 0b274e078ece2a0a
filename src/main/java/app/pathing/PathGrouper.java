package app.pathing;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.BlockDirection;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteUtils2;
import c.a.n.e.table.SignalGroup;

/**
 * Collects the paths of a route tree into groups.
 */
public final class PathGrouper {

	/**
	 * Builds a fresh grouper each call, so the returned groups list is not shared between calls.
	 */
	public static final ListDeque<ListDeque<RouteBlock>> group(final RouteBlock paths,
															   final RollingStock network) {
		final PathGrouper t = new PathGrouper(network);
		t.build(paths);
		return t.groups;
	}

	private final ListDeque<ListDeque<RouteBlock>> groups = ListDeque.empty();
	private final RollingStock network;

	private PathGrouper(final RollingStock network) {
		this.network = network;
	}

	/**
	 * The first path extends current in place. Each further sibling gets its own group, which
	 * starts from current as it was before the first path was added and is appended to groups.
	 */
	private void collectPaths(final ImmutableList<RouteBlock> paths,
							  final ListDeque<RouteBlock> current) {

		if (paths.isEmpty()) {
			return;
		}
		// There can potentially be a group
		final var iterator = paths.iterator();
		var item = iterator.next();
		boolean b = iterator.hasNext();
		final var block = item.getSensorState();
		// Absolutely check for infinite loops
		for (final var j : current) {
			// Only the first path's block is checked against the blocks already in this group.
			if (j.getSensorState() == block) {
				return;
			}
		}
		if (b) {
			// Create a subgroup
			final var child = ListDeque.withCapacityFrom(current, 4);
			current.add(item);
			if (shouldExpand(item)) {
				collectPaths(item.getChildren(), current);
			}
			for (; ; ) {
				item = iterator.next();
				b = iterator.hasNext();
				// The last item doesn't need to be copied
				var ls = child;
				// Earlier siblings copy the snapshot because the recursion below appends to the
				// list it is given.
				if (b) {
					ls = ListDeque.withCapacityFrom(child, 4);
				}
				ls.add(item);
				// Each sibling group is registered before its children are collected.
				groups.add(ls);
				if (shouldExpand(item)) {
					collectPaths(item.getChildren(), ls);
				}
				if (!b) {
					break;
				}
			}
		} else {
			// No group
			current.add(item);
			if (shouldExpand(item)) {
				collectPaths(item.getChildren(), current);
			}
		}
	}

	/**
	 * Checks if the children of the node may be collected.
	 *
	 * @param successor the node to check
	 * @return {@code true} if the node has allowed children, {@code false} otherwise.
	 */
	private boolean isSuccessorAllowed(final RouteBlock successor) {
		final var children = successor.getChildren();
		if (children.isEmpty()) {
			return false;
		}
		// Without a network, any non-empty child list counts as allowed.
		return network == null || children.anyMatch(j -> isTrackAllowed(j));
	}

	/**
	 * Checks if the block of the node has trains, or is not active
	 * for the rolling stock.
	 *
	 * @param block a node to test
	 * @return {@code true} the block is allowed, {@code false} - not allowed
	 */
	private boolean isTrackAllowed(final RouteBlock block) {
		final var trains = block.getSensorState().getSequence();
		return trains.hasTrains() || !trains.isActiveOn(network);
	}

	/**
	 * Tests whether the children of the node should be collected.
	 *
	 * @param pred the node to test
	 * @return {@code true} if the children should be collected, otherwise {@code false}
	 */
	private boolean shouldExpand(final RouteBlock pred) {
		// Blocks needing a stop expand only when some child passes isTrackAllowed.
		if (pred.needsStop()) {
			return isSuccessorAllowed(pred);
		}
		var v = pred.getSegment();
		final Locomotive4 b0 = v.getSensorState();
		if (b0.getDirection().isFixed()) {
			return false;
		}
		var nd = v.getState().getNode();
		if (nd instanceof SignalGroup) {
			final SignalGroup i = (SignalGroup) nd;
			final Locomotive4 b1 = i.getSignal();
			if (b1 == null) {
				return false;
			}
			final var trains = b1.getSequence();
			if (network != null && trains.hasTrainOn(network)) {
				return false;
			}
			BlockDirection direction = b1.getDirection();
			if (direction.isFixed()) {
				return false;
			}
			final var sideAtFront = i.getSide().opposite();
			// Properties at the front side of the signal block decide expansion before any
			// direction or capability rule.
			if (!RouteUtils2.getPropertiesAt(b1, sideAtFront)
					.isEmpty()) {
				return true;
			}
			// A preferred-direction signal block expands only when its front side is not the next
			// side.
			if (direction == BlockDirection.PREFERRED) {
				return !sideAtFront.isNext();
			}
			if (b0.getCapability().isExclusive() && b1.getCapability()
					.isShared()) {
				return false;
			}
			// Otherwise expand when the signal block is free or its trains face away from the
			// front side.
			return trains.isFree() || trains.getDirection() != sideAtFront;
		}
		// Nodes that are not signal groups never expand.
		return false;
	}

	/**
	 * Creates groups of nodes from the children of the specified root.
	 *
	 * @param paths a root of the paths to collect.
	 */
	public void build(final RouteBlock paths) {
		// Groups from an earlier build are discarded first, even for a null or childless root.
		groups.clear();
		if (paths == null) {
			return;
		}
		final var children = paths.getChildren();
		if (children.isEmpty()) {
			return;
		}
		final ListDeque<RouteBlock> c = ListDeque.empty();
		// The root group is empty and registered before collecting, so the first path chain lands
		// in it.
		groups.add(c);
		collectPaths(children, c);
	}
}
