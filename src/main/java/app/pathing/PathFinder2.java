package app.pathing;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.Comparisons;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.MapFactory;
import app.collect.immutable.ParseUtil;
import app.layout.model2.Accessory;
import app.layout.model2.BlockDirection;
import app.layout.model2.BlockFlag;
import app.layout.model2.BlockPosition;
import app.layout.model2.Capability;
import app.layout.model2.ConnectionSet2;
import app.layout.model2.Layout;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteUtils2;
import app.layout.model2.SideConnection;
import app.layout.model2.StationBlock;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.TrackNode;
import c.a.n.e.table.TransferTable;
import app.signal.LocoUtils;
import app.signal.TrackSearch;

import java.util.EnumSet;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cost-ordered search over track connections. An instance keeps its queue and node map between
 * calls, and each search clears them, so one instance serves one search at a time.
 */
public final class PathFinder2 {

	public enum PathOption {
		OCCUPIED, TYPES, CHANGE_DIR, SHUNT, LIMIT_DEPTH
	}

	// Continues the search for further paths of a similar cost
	private static final boolean extraLog = ParseUtil.parseBoolean(
			System.getProperty("path.finder.extra"), false);
	private static final Logger logger = Logger.getLogger(
			PathFinder2.class.getName());

	/**
	 * Equality and hashCode use the position only, while compareTo orders by cost only, so
	 * distinct nodes of equal cost compare as 0.
	 */
	static final class SearchNode implements Comparable<SearchNode> {
		private boolean closed;
		/**
		 * A depth of this node in search tree
		 */
		private int depth;
		/**
		 * Alternative routes. A nested linked list
		 */
		private Alternative alternatives;
		/**
		 * A position expressed as track connection point.
		 */
		private final TrackConnection position;
		/**
		 * Accumulated cost to get here
		 */
		private float cost;
		/**
		 * The best route known so far
		 */
		private SearchNode parent;

		public SearchNode(final TrackConnection position, final float cost,
						  final SearchNode parent) {
			this.position = position;
			this.cost = cost;
			this.parent = parent;
		}

		/**
		 * Finds a specified position in this node or its ancestors
		 *
		 * @param target a target position to find on search path
		 * @return the node at the position, or {@code null}
		 */
		private SearchNode findAncestor(final TrackConnection target) {
			return target.sameAs(position) ? this : searchAncestors(target);
		}

		/**
		 * Searches the parent's chain first, then each alternative's chain; recursion depth grows
		 * with path length.
		 */
		private SearchNode searchAncestors(final TrackConnection target) {
			var p = parent;
			if (p == null) {
				return null;
			}
			SearchNode b0 = p.findAncestor(target);
			if (b0 == null) {
				for (var a = alternatives; a != null; a = a.getNext()) {
					b0 = a.getNode()
							.findAncestor(target);
					if (b0 != null) {
						break;
					}
				}
			}
			return b0;
		}

		/**
		 * Finds node below common with the specified node
		 *
		 * @param alternative alternative node to match
		 * @return common ancestor, or {@code null}
		 */
		private SearchNode findCommonAncestor(final SearchNode alternative) {
			// Requires a parent, which addAlternative has already checked. Looks up the parent's
			// position, then each alternative's position, in the other node's ancestry.
			SearchNode b0 = alternative.findAncestor(
					parent.getPosition());
			if (b0 == null) {
				for (var a = alternatives; a != null; a = a.getNext()) {
					b0 = alternative.findAncestor(
							a.getNode()
									.getPosition());
					if (b0 != null) {
						break;
					}
				}
			}
			return b0;
		}

		/**
		 * Counts alternatives including the current one
		 *
		 * @return alternative count
		 */
		private int countAlternatives() {
			// The root counts as 0 so buildPaths stops there; otherwise 1 for the parent plus one
			// per alternative, e.g. a parent and two alternatives give 3.
			if (parent == null) {
				return 0;
			}
			int i = 1;
			for (var a = alternatives; a != null; a = a.getNext(), i++) {
				;
			}
			return i;
		}

		public boolean isClosed() {
			return closed;
		}

		public void setClosed(final boolean closed) {
			this.closed = closed;
			var w = this.parent;
			// Depth is cached when the node closes; open nodes recompute it from the parent chain.
			depth = w != null ? 1 + w.getDepth() : 1;
		}

		/**
		 * Retrieves a position of node expressed as a block.
		 *
		 * @return block in this position
		 */
		public Locomotive4 getBlock() {
			return position.getSensorState();
		}

		/**
		 * Gets direction the node is looking in.
		 *
		 * @return block direction looking in
		 */
		public TrackSide getDirection() {
			return position.getSensor();
		}

		/**
		 * Retrieves search depth of this node
		 *
		 * @return search depth
		 */
		public int getDepth() {
			final int d = depth;
			if (d > 0) {
				return d;
			}
			// The root has depth 1, its successors 2, and so on.
			var w = this.parent;
			return w != null ? 1 + w.getDepth() : 1;
		}

		/**
		 * Retrieves a position of node.
		 *
		 * @return the position
		 */
		public TrackConnection getPosition() {
			return position;
		}

		@Override
		public boolean equals(final Object obj) {
			boolean b;
			if (this == obj) {
				b = true;
			} else if (obj == null || SearchNode.class != obj.getClass()) {
				b = false;
			} else {
				SearchNode b_ = (SearchNode) obj;
				return position.sameAs(b_.position);
			}
			return b;
		}

		@Override
		public int hashCode() {
			return position.hashCode();
		}

		/**
		 * Adds an alternative to the list of search nodes.
		 * If this node has no parent yet, or the cost is lower,
		 * this method replaces the cost and sets the new parent.
		 *
		 * @param distance          a cost to reach this node
		 * @param alternativeParent an alternative path to this node
		 * @return {@code true} if the path is the best so far, {@code false} - not better
		 */
		public boolean addAlternative(final float distance,
									  final SearchNode alternativeParent) {
			var w1 = this.parent;
			if (w1 == null) {
				this.parent = alternativeParent;
				this.cost = distance;
				return true;
			}
			float v1 = this.cost;
			// The previous parent moves to the head with its old cost; that cost was the lowest,
			// so the list stays sorted.
			if (distance < v1) {
				alternatives = new Alternative(v1, w1,
						alternatives);
				cost = distance;
				parent = alternativeParent;
				return true;
			}
			// A costlier path is dropped when it shares an ancestor with the known routes, unless
			// that ancestor is the offered parent itself. Equal costs skip this check.
			if (distance > v1) {
				final SearchNode b_ = findCommonAncestor(alternativeParent);
				if (b_ != null && b_ != alternativeParent) {
					return false;
				}
			}
			Alternative y2 = alternatives;
			if (y2 == null || distance < y2.getValue()) {
				alternatives = new Alternative(distance, alternativeParent,
						alternatives);
				return false;
			}
			// Insert keeping the list sorted by value
			var d1 = y2;
			var d2 = y2.getNext();
			// Using >= places a new entry after existing ones of equal value.
			while (d2 != null && distance >= d2.getValue()) {
				d1 = d2;
				d2 = d2.getNext();
			}
			d1.setNext(new Alternative(distance, alternativeParent,
					d2));
			return false;
		}

		/**
		 * Replaces the parent if the distance is lesser than current value
		 *
		 * @param distance          a distance to this node
		 * @param alternativeParent an alternative parent node
		 * @return {@code true} if the cost has improved, accepting the parent,
		 * or {@code false} if it was the same or worse.
		 */
		public boolean updateIfBetter(final float distance,
									  final SearchNode alternativeParent) {
			// Ties keep the parent found first.
			if (distance < cost) {
				cost = distance;
				parent = alternativeParent;
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			final SearchNode w = getParent();
			final String s_ = w != null ? w.getBlock()
					.getName() : "-";
			return "Node: block=" + getBlock().getName() +
					", direction=" + getDirection() + ", visited=" + isClosed() +
					", value=" + getCost() + ", parent=" + s_ + ", alternatives=[" +
					alternatives + ']';
		}

		public SearchNode getParent() {
			return parent;
		}

		/**
		 * Gets total cost to reach this node.
		 *
		 * @return cost value
		 */
		public float getCost() {
			return cost;
		}

		/**
		 * Performs comparison by cost.
		 *
		 * @param n2 a node to compare
		 * @return comparison value
		 */
		@Override
		public int compareTo(final SearchNode n2) {
			return Comparisons.compareFloat(cost, n2.cost);
		}

		/**
		 * Builds the route trees leading to this node
		 * from the parent and the alternatives.
		 *
		 * @return a produced output. Never {@code null}
		 */
		public ImmutableList<RouteTree> buildPaths() {
			final int c0 = countAlternatives();
			switch (c0) {
				case 0:
					return ImmutableList.empty();
				case 1:
					final var w = parent;
					return ImmutableList.ofSingle(
							RouteTree.ofChildren(w.getPosition(),
									w.buildPaths()));
			}
			final var b = ArrayBuilder.<RouteTree>
					createWithCapacity(c0);
			var w = parent;
			b.add(RouteTree.ofChildren(w.getPosition(),
					w.buildPaths()));
			var v = alternatives;
			while (v != null) {
				w = v.getNode();
				b.add(RouteTree.ofChildren(w.getPosition(),
						w.buildPaths()));
				v = v.getNext();
			}
			return b.build();
		}
	}

	/**
	 * An alternative route. This class stores an alternative node.<br>
	 * The linked list is sorted by value, lowest first.<br>
	 */
	static final class Alternative {
		private final float value;
		private final SearchNode node;
		private Alternative next;

		public Alternative(final float distance, final SearchNode alternative,
						   final Alternative next) {
			this.value = distance;
			this.node = alternative;
			this.next = next;
		}

		public Alternative getNext() {
			return next;
		}

		public SearchNode getNode() {
			return node;
		}

		public float getValue() {
			return value;
		}

		void setNext(final Alternative next) {
			this.next = next;
		}

		@Override
		public String toString() {
			String s_ = node.getBlock().getDisplayInfo() + " value=" +
					value;
			var c2 = next;
			if (c2 != null) {
				s_ += ", " + c2;
			}
			return s_;
		}
	}

	/**
	 * Creates a path finder.
	 *
	 * @param rollingStock a rolling stock to find paths for
	 * @param options      search options
	 * @return new path finder
	 */
	public static PathFinder2 create(final RollingStock rollingStock,
									 final EnumSet<PathOption> options) {
		// Options are copied so later changes by the caller do not affect the finder. No block is
		// exempt from the occupancy check.
		return new PathFinder2(rollingStock, null, options.clone());
	}

	/**
	 * Searches for shortest path to a target position.
	 *
	 * @param start        a point to start search.
	 * @param target       a target point to find
	 * @param rollingStock a train with which path is being created.
	 * @param allowedLoco  whether to search in shunting mode
	 * @return an ordered path list, empty when no path was found
	 * or the start leads to the target.
	 */
	public static ImmutableList<TrackConnection> find(
			final TrackConnection start, final TrackConnection target,
			final RollingStock rollingStock, boolean allowedLoco) {
		if (start == null || target == null) {
			throw new IllegalArgumentException("No blocks specified");
		}
		if (start.leadsTo(target)) {
			return ImmutableList.empty();
		}

		// In shunting mode, a target of valid length may be entered even when trains are on it.
		final Locomotive4 b1 = allowedLoco && target.hasValidLength()
				? target.getSensorState() : null;
		final var options = allowedLoco ? EnumSet.of(PathOption.SHUNT)
				: EnumSet.noneOf(PathOption.class);
		return new PathFinder2(rollingStock, b1, options).findPath(start, target);
	}

	private final Map<TrackConnection, SearchNode> nodesByBlock = MapFactory.newHashMap();
	/**
	 * A priority queue of nodes sorted by cost
	 */
	private final ListDeque<SearchNode> queue = ListDeque.empty();
	/**
	 * A set of path options
	 */
	private final EnumSet<PathOption> options;
	/**
	 * A train for which route is determined
	 */
	private final RollingStock network;
	/**
	 * A block that may be entered even if it is not free.
	 */
	private final Locomotive4 origin;
	// Length of the rolling stock
	private final float scale;

	private PathFinder2(final RollingStock rollingStock, final Locomotive4 locomotive,
						final EnumSet<PathOption> options) {
		this.network = rollingStock;
		this.origin = locomotive;
		this.options = options;
		// rollingStock must not be null, since its length is read here.
		scale = rollingStock.getLength();
	}

	/**
	 * Builds the path from the root to the node
	 *
	 * @param node the last node of the path
	 * @return positions of the path, without the root
	 */
	private ImmutableList<TrackConnection> buildPath(
			SearchNode node) {
		final var path = ListDeque.<TrackConnection>empty();
		SearchNode parent;
		while (node != null) {
			parent = node.getParent();
			// The root has no parent and is left out, so the path starts at the first step. A null
			// node gives an empty list.
			if (parent != null) {
				path.addFirst(node.getPosition());
			}
			node = parent;
		}
		return ImmutableList.copyOfIndexed(path);
	}

	public void clear() {
		queue.clear();
		nodesByBlock.clear();
	}

	/**
	 * Creates a node and registers it by its position.
	 *
	 * @param startPosition    a position
	 * @param startingDistance a cost to reach the position
	 * @param startingNode     a parent node
	 * @return new node
	 */
	private SearchNode createNode(final TrackConnection startPosition,
								  final float startingDistance,
								  final SearchNode startingNode) {
		final SearchNode node =
				new SearchNode(startPosition, startingDistance, startingNode);
		// A later node at an equal position replaces the earlier map entry.
		nodesByBlock.put(node.getPosition(), node);
		return node;
	}

	/**
	 * Gets all successors of the specified position.
	 *
	 * @param position a position to find next blocks
	 * @return successor positions
	 */
	private ListDeque<TrackConnection> successors(
			final TrackConnection position) {
		final ListDeque<TrackConnection> c = ListDeque.empty();
		final CollectingVisitor visitor = new CollectingVisitor(c);
		final Locomotive4 b = position.getSensorState();
		TrackNode n;
		// Shunting scans both ends of the block regardless of its direction.
		if (hasOption(PathOption.SHUNT)) {
			TrackSearch.findFirstMatch(b.getNextNode(), visitor);
			n = b.getPrevNode();
		} else {
			TrackSide s = position.getSensor();
			// With CHANGE_DIR, both ends are scanned unless the block forbids a direction change.
			if (hasOption(PathOption.CHANGE_DIR) &&
					!b.hasFlag(BlockFlag.NO_DIR_CHANGE)) {
				s = TrackSide.BOTH;
			}
			switch (s) {
				case NEXT:
					n = b.getNextNode();
					break;
				case PREV:
					// A fixed-direction block cannot be left at its previous end.
					if (b.getDirection()
							.isFixed()) {
						return c;
					}
					n = b.getPrevNode();
					break;
				case BOTH:
					TrackSearch.findFirstMatch(b.getNextNode(), visitor);
					// For BOTH, only the next end is collected when the direction is fixed.
					if (b.getDirection()
							.isFixed()) {
						return c;
					}
					n = b.getPrevNode();
					break;
				default:
					// Unset sides yield no successors.
					return c;
			}
		}
		TrackSearch.findFirstMatch(n, visitor);
		return c;
	}

	/**
	 * Gets the cost to move from a node to a position. If path
	 * doesn't exist, the method returns the {@link Float#NaN} value.
	 *
	 * @param origin   origin node
	 * @param position a position to check
	 * @return cost value, or NaN.
	 */
	private float cost(final SearchNode origin,
					   final TrackConnection position) {

		final TrackConnection currPosition = origin.getPosition();

		final Locomotive4 b1 = position.getSensorState();
		final BlockDirection d1 = b1.getDirection();
		final TrackSide s = position.getSensor();
		final boolean andShunt = hasOption(PathOption.SHUNT);
		// Outside shunting, a fixed-direction block cannot be entered at its previous side.
		if (!andShunt && d1.isFixed() && s.isPrev()) {
			return Float.NaN;
		}
		// Without OCCUPIED, the block must be enabled, clear and free; only the origin block may
		// hold trains.
		if (!hasOption(PathOption.OCCUPIED) && (
				!b1.isElectrified() || !b1.getStatus().isUnknownOrOn() ||
						!b1.getSequence().isFree() && b1 != this.origin)) {
			return Float.NaN;
		}
		/*
		 * Check whether the rolling stock may enter
		 */
		if (network != null) {
			if (hasOption(PathOption.TYPES) && !LocoUtils.isPermitted(network.getDriver(), position)) {
				return Float.NaN;
			}

			if (!LocoUtils.isAllowed(network, position)) {
				return Float.NaN;
			}
		}

		/*
		 * Find an optimal path thru block
		 */
		final Locomotive4 b2 = currPosition.getSensorState();
		final TrackSide s2 = currPosition.getSensor();
		final Capability k = b2.getCapability();
		final ListDeque<BlockPosition> p = ListDeque.empty();
		final BlockDirection dir2 = b2.getDirection();

		// A non-directional position is treated as facing next.
		TrackSide nextSide = s2.isDirectional() ? s2 : TrackSide.NEXT;
		GroupNode path = null;
		// Try to leave the current block forward. This is allowed when shunting, heading next, or
		// when the block direction is not fixed, and, without OCCUPIED, only when isCompatible
		// allows that end.
		if ((andShunt || nextSide.isNext() || !dir2.isFixed()) &&
				(hasOption(PathOption.OCCUPIED) || isCompatible(b2,
						nextSide))) {
			path = RouteFinder.findPath(b2, nextSide, b1, s, p);
		}
		int value;
		if (path == null) {
			// No path
			final boolean uni = !andShunt && (dir2.isFixed() ||
					b2.hasFlag(BlockFlag.NO_DIR_CHANGE));
			// No forward path, so the train has to reverse inside the current block.
			if (s2.isDirectional()) {
				if (uni || !hasOption(PathOption.CHANGE_DIR) ||
						!RouteUtils2.getPropertiesAt(b2, nextSide)
								.hasThirdSideOrAngle()) {
					return Float.NaN;
				}
				// If the train already fits in the current block and is not in the target,
				// reversing may only lead back to the block it came from, and the length check
				// below must pass.
				if (network != null) {
					final SearchNode n2 = origin.getParent();
					if (n2 != null && !b1.getSequence()
							.hasTrainOn(network)) {
						if (RouteUtils2.checkFit(b2, scale).isFits()) {
							if (n2.getBlock() != b1) {
								return Float.NaN;
							}
							final float l1;
							if ((l1 = b1.getLength()) > 0 && l1 +
									b2.getLength() < scale +
									RouteUtils2.getLength(
											b1)) {
								return Float.NaN;
							}
						}
					}
				}
				// Reversal cost in units: 1 when shunting, 8 in an exclusive block, 4 otherwise.
				value = andShunt ? 1 : (k.isExclusive() ? 8 : 4);
			} else {
				if (uni) {
					return Float.NaN;
				}
				// A non-directional start reverses at no cost, unless uni rules it out.
				value = 0;
			}
			nextSide = nextSide.opposite();
			// Drop positions gathered by the failed forward attempt before trying the other end.
			p.clear();
			if (RouteFinder.findPath(b2, nextSide, b1, s, p) == null) {
				return Float.NaN;
			}
		} else {
			value = 0;
			// Checks whether the train fits
			if (k.isRestricted() &&
					!RouteUtils2.checkFit(b2, scale).isFits() &&
					!needsCrossing(origin, path)) {
				return Float.NaN;
			}
		}

		/*
		 * Penalties for moving backwards.
		 */
		if (!andShunt) {
			// Each backward move through a non-reversible block adds 2 units.
			if (!dir2.isOff() && nextSide.isPrev()) {
				value += 2;
			}
			if (!d1.isOff() && s.isPrev()) {
				value += 2;
			}
		}

		if (b1.getCapability()
				.isRestricted()) {
			value += andShunt ? 4 : 8;
		}
		// This and the disabled penalty apply only with OCCUPIED, because such blocks were
		// rejected above otherwise.
		if (!b1.getStatus().isUnknownOrOn()) {
			value += 12;
		}
		if (!b1.isElectrified()) {
			value += 100;
		}
		final Accessory a = b1.getAccessory();
		if (a != null) {
			var g = a.getGroup();
			if (g.isFlagged()) {
				final StationBlock pass = g.find(b1);
				if (pass != null) {
					if (pass.hasPass()) {
						// Pass 1 adds nothing and pass 3 adds 2 units; a station block without a
						// pass adds 100.
						final int p1 = pass.getPass() - 1;
						value += p1;
					} else {
						value += 100;
					}
				}
			}
		}
		final float length = b1.getLength();
		// Each unit is worth 60. A target without positive length, NaN included, counts as 300.
		// Example: an exclusive reversal into a restricted block gives 8 + 8 = 16 units, so 960
		// plus the path lengths and the target length.
		return value * 60 + TrackRoute.sumLengths(p) +
				(!(length > 0) ? 300 : length);
	}

	/**
	 * Checks whether the rolling stock's train in the block
	 * is compatible with the side.
	 *
	 * @param b1   block to check
	 * @param side a side of the block
	 * @return {@code true}, if allowed, otherwise it's {@code false}
	 */
	private boolean isCompatible(final Locomotive4 b1,
								 final TrackSide side) {

		final TrainSequence trainSequence1 = b1.getSequence();
		// Without a network, or when the train is not in the block, any side is compatible.
		// Otherwise the train must be the one adjacent to that side.
		final TrainAssignment h = network != null
				? trainSequence1.findTrain(network)
				: null;
		return h == null || h == trainSequence1.getAdjacent(
				side);
	}

	/**
	 * Finds whether a cross-over is on the path
	 *
	 * @param origin   a node containing the position
	 * @param position a node on the path
	 * @return {@code true} if crossing is needed, {@code false} otherwise
	 */
	private static boolean needsCrossing(final SearchNode origin,
										 final GroupNode position) {
		final SearchNode w = origin.getParent();
		if (w == null) {
			return false;
		}
		// Climbs to the topmost parent, keeping referenceNode as the child right below it.
		TrackNode referenceNode = position;
		var parent = position.getParent();
		if (parent == null) {
			return false;
		}
		var grand = parent.getParent();
		while (grand != null) {
			referenceNode = parent;
			parent = grand;
			grand = grand.getParent();
		}
		// Only a transfer table at the top can produce a crossing.
		if (parent instanceof TransferTable) {
			final TransferTable turntable = (TransferTable) parent;
			final TrackSide axisSide = origin.getDirection();
			final int index = turntable.indexOf2(referenceNode);
			if (index >= 0 && axisSide.isDirectional()) {
				final Layout node = turntable.currentNode();
				final ConnectionSet2 options = node.getOptions();
				final SideConnection options1 = options.getByIndex(
						index, turntable.getKeyKind());
				// The connection at this index must reach both sides.
				if (options1 == null || !options1.getSide()
						.isBoth()) {
					return false;
				}
				final TrackNode link = RouteUtils2.getLinkAt(
						origin.getBlock(),
						axisSide.opposite());
				if (link instanceof TransferTable) {
					final TransferTable otherTurntable = (TransferTable) link;
					// Both tables must be set to the same node. The crossing exists when the
					// linked step leads back to the previous block facing the other way.
					if (otherTurntable.currentNode() == node) {
						final TrackNode target = otherTurntable.childAt(
								options.indexOfStep(options1.getStep(),
										otherTurntable.getKeyKind()));
						if (target != null &&
								TrackSearch.findAtDirection(target,
										w.getBlock(),
										w.getDirection()
												.opposite()) != null) {
							return true;
						}
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds the position on the far side of the node to the collection,
	 * when the node belongs to a block.
	 *
	 * @param c    a collection of positions
	 * @param node a node reached
	 * @return always {@code null}
	 */
	static GroupNode collectConnection(final ListDeque<TrackConnection> c,
									   final GroupNode node) {
		final var owner = node.getElement();
		if (owner instanceof Locomotive4) {
			final TrackSide side = node.getSide();
			// Nodes without a set side add nothing.
			if (side.isSet()) {
				final TrackConnection v = new TrackConnection((Locomotive4) owner,
						side.opposite());
				// Duplicates are skipped, so positions keep the order they were first reached in.
				if (!c.contains(v)) {
					c.add(v);
				}
			}
		}
		return null;
	}

	/**
	 * Checks whether the option is set.
	 *
	 * @param opt an option
	 * @return {@code true} if the option is set
	 */
	public boolean hasOption(final PathOption opt) {
		return options.contains(opt);
	}

	/**
	 * Removes the cheapest node from the priority queue.
	 *
	 * @return a popped item from queue, or {@code null}
	 */
	private SearchNode pollQueue() {
		// The queue is kept in ascending cost, so the head is the cheapest.
		return queue.poll();
	}

	/**
	 * Adds a node to priority queue for further processing.
	 *
	 * @param b a node to enqueue.
	 */
	private void enqueue(final SearchNode b) {
		// When absent, binarySearch returns -(insertion point) - 1. For example, cost 4 into [1,
		// 3, 5] gives -3, which becomes index 2. On a match, the node goes just after that equal
		// entry.
		int i = queue.binarySearch(b, SearchNode::compareTo);
		if (i < 0) {
			i = -i - 1;
		} else {
			i += 1;
		}
		queue.add(i, b);
	}

	/**
	 * Relaxes the successors of the node and closes it.
	 *
	 * @param origin            a node to expand
	 * @param allowAlternatives whether to keep alternative paths
	 */
	private void relax(final SearchNode origin, final boolean allowAlternatives) {
		final TrackConnection position = origin.getPosition();
		final float w0 = origin.getCost();
		final var successors = successors(position);
		boolean updateQueue = false;
		for (final var v : successors) {
			final SearchNode e = nodesByBlock.get(v);
			if (e != null) {
				// Closed nodes are settled and skipped before any cost work.
				if (e.isClosed()) {
					// No revisits...
					continue;
				}
			}
			final float w2 = cost(origin, v);
			// Impassable
			if (Float.isNaN(w2)) {
				continue;
			}
			final float w = w2 + w0;
			if (e == null) {
				enqueue(createNode(v, w, origin));
				continue;
			}
			if (allowAlternatives ?
					e.addAlternative(w, origin) :
					e.updateIfBetter(w, origin)) {
				updateQueue = true;
			}
		}
		// Closing after the loop also fixes the node's depth.
		origin.setClosed(true);
		if (updateQueue) {
			// Improved costs change nodes in place, so their queue positions are stale and the
			// whole queue is resorted.
			queue.sortNatural();
		}
	}

	/**
	 * Performs dijkstra search.
	 *
	 * @return the node reached at the target, or {@code null} if there is no path.
	 */
	private SearchNode search(final TrackConnection start, final TrackConnection target) {
		clear();
		// The root stays in the map, so successors leading back to it are skipped once it is
		// closed.
		final SearchNode root = createNode(start, 0, null);
		relax(root, false);
		final Predicate<SearchNode> completed = b -> b.getPosition()
				.leadsTo(target);
		// This is a first-step node that already leads to the target; if it is also the cheapest,
		// the search ends at once.
		final SearchNode found = queue.findFirst(completed);
		SearchNode current = pollQueue();
		if (current == null || current == found) {
			return current;
		}
		final boolean allowAlternative = hasOption(PathOption.OCCUPIED);
		// shortenSearch is false exactly when LIMIT_DEPTH is set, and the depth cut below applies
		// only then.
		final boolean shortenSearch = !hasOption(PathOption.LIMIT_DEPTH);
		do {
			// Avoid long search walks
			if (!shortenSearch && current.getDepth() >= 10) {
				current.setClosed(true);
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(current.getPosition() +
							" skipped");
				}
			} else {
				relax(current, allowAlternative);
			}
			current = pollQueue();
		} while (current != null && !completed.test(current));
		// The extra sweep runs only when no first-step node reached the target.
		if (current != null && found == null) {
			// Determine all paths below the cost limit
			if (allowAlternative && extraLog) {
				float limit = current.getCost();
				// 12.5% above the cost of the found path
				limit = limit * 1.125f;
				for (; ; ) {
					final SearchNode next = pollQueue();
					if (next == null || !(next.getCost() <
							limit)) {
						// The first node at or above the limit is dropped, and the found node is
						// returned.
						return current;
					}
					if (next != current) {
						relax(next, allowAlternative);
					}
				}
			}
		}
		return current;
	}

	/**
	 * Searches the cheapest path between the positions.
	 *
	 * @param start  a start position
	 * @param target a target position
	 * @return positions of the path without the start, or an empty list.
	 */
	public ImmutableList<TrackConnection> findPath(
			final TrackConnection start, final TrackConnection target) {
		// A failed search gives null, which buildPath turns into an empty list.
		return buildPath(search(start, target));
	}

	/**
	 * Searches paths between the positions as route trees.
	 *
	 * @param start  a start position
	 * @param target a target position
	 * @return route trees ending at the target, or an empty list.
	 */
	public ImmutableList<RouteTree> findPaths(
			final TrackConnection start, final TrackConnection target) {
		final SearchNode searchNode = search(start, target);
		if (searchNode == null) {
			return ImmutableList.empty();
		}

		final var curr = RouteTree.ofChildren(
				searchNode.getPosition(),
				searchNode.buildPaths());
		/*
		 * When the target has both sides, also add a queued node of the target block
		 */
		if (target.getSensor()
				.isBoth()) {
			final Locomotive4 block = target.getSensorState();
			for (final var node : queue) {
				if (node.getBlock() == block) {
					final var branch = RouteTree.ofChildren(
							node.getPosition(),
							node.buildPaths());
					return ImmutableList.of2(curr, branch);
				}
			}
		}
		return ImmutableList.ofSingle(curr);
	}

	/**
	 * Creates a direct path between the positions, reversing at
	 * the target if needed, when the cost is defined.
	 *
	 * @param href   a source position
	 * @param hrefTo a target position
	 * @return path between the positions or empty list
	 */
	public ImmutableList<RouteTree> reversePath(
			final TrackConnection href, TrackConnection hrefTo) {
		final Locomotive4 source = href.getSensorState();
		final TrackSide side = href.getSensor();

		final Locomotive4 sink = hrefTo.getSensorState();
		final TrackSide side1 = RouteUtils2.resolveNextDirection(
				source, side, sink);
		// The target must be entered at the opposite of the resolved side.
		if (side1.isSet()) {
			final TrackSide z = hrefTo.getSensor();
			final TrackSide reverse = side1.opposite();
			if (z != reverse) {
				// A both-sided target is narrowed to that side; any other mismatch gives no path.
				if (z.isBoth()) {
					// Target a single side
					hrefTo = new TrackConnection(sink, reverse);
				} else {
					hrefTo = null;
				}
			}
			if (hrefTo != null) {
				// This temporary root is not registered in the node map and is used only to price
				// a single step.
				final SearchNode position = new SearchNode(
						href, 0, null);
				if (!Float.isNaN(cost(position, hrefTo))) {
					return ImmutableList.ofSingle(
							RouteTree.chain(href, hrefTo));
				}
			}
		}
		return ImmutableList.empty();
	}

	/**
	 * Dumps graph state contents
	 */
	@Override
	public String toString() {
		final ListDeque<SearchNode> nodes = ListDeque.of(nodesByBlock.values());
		final StringBuilder sb = new StringBuilder(nodes.size() * 32);
		sb.append("All nodes:");
		// Sorts a copy by cost; the queue is untouched.
		nodes.sortNatural();
		for (final SearchNode b_ : nodes) {
			sb.append('\n');
			sb.append(b_);
		}
		return sb.toString();
	}
}
