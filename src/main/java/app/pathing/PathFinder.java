/*
 * Builds a tree of RouteBlock paths that carries a rolling stock through an ordered list of legs
 * to a requested block and side. findPath seeds the search from the last leg's stops, buildPath
 * starts each tree, and findNext walks the legs by index from 1 onward. tryExtend asks the cached
 * router for transitions and recurses into the following leg. appendPaths turns each transition
 * tree into nested RouteBlocks, and dedupe, merge and combine fold sibling paths that can merge,
 * so each level holds as few paths as possible. The leg list, vehicle and router are fixed at
 * construction and shared by every call.
 */
package app.pathing;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.MapFactory;
import app.layout.model2.Train;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteLockType;
import app.layout.model2.RouteUtils2;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackSide;
import app.layout.model2.WaitPosition;
import app.signal.LocoUtils;
import app.signal.SpeedScale;
import app.signal.TrackSearch;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Find possible routes from a given origin state to
 * one or more of targets
 */
public final class PathFinder {
	private static final Logger logger = Logger.getLogger(PathFinder.class.getName());
	/**
	 * Shared empty result for a leg index past the last leg.
	 */
	private static final ImmutableList<RouteBlock> EMPTY = ImmutableList.empty();
	
	private final ImmutableList<Leg> elements;
	private final RollingStock context;
	private final PathFinderCache router;
	/**
	 * Vehicle length taken once at construction; hasClearance checks a candidate end block against
	 * it.
	 */
	private final float scale;
	
	private PathFinder(ImmutableList<Leg> elements, RollingStock context, PathFinder2 router) {
		this.elements = elements;
		this.context = context;
		this.scale = context.getLength();
		// Every transition query in this finder goes through this PathFinderCache wrapper.
		this.router = new PathFinderCache(router);
	}
	private boolean hasClearance(Locomotive4 locomotive) {
		return RouteUtils2.checkFit(locomotive, scale).isFits();
	}
	static final void addAll(ArrayBuilder<RouteBlock> result, ImmutableList<RouteBlock> list) {
		result.addAll(list);
	}
	/**
	 * The same options are later read back through the router by isChangeDirAllowed and
	 * isShuntAllowed.
	 */
	public static PathFinder create(ImmutableList<Leg> elements, RollingStock vehicle, EnumSet<PathFinder2.PathOption> options) {
		PathFinder2 route = PathFinder2.create(vehicle, options);
		return new PathFinder(elements, vehicle, route);
	}
	/**
	 * Returns candidate paths from prevElement into the leg at nextIndex, each carrying its
	 * subtree for the later legs. An index past the last leg, a leg with no stops or no stops for
	 * the wait mode all give an empty list.
	 */
	private ImmutableList<RouteBlock> findNext(TrackConnection prevElement, int nextIndex) {
		if (nextIndex >= elements.size()) {
			return EMPTY;
		}
		Leg nextLeg = elements.get(nextIndex);
		PathSet targets = nextLeg.getStops();
		if (targets.isEmpty()) {
			return ImmutableList.empty();
		}
		FlowInfo rule = nextLeg.getRules();
		boolean wait = rule.isWaiting();
		// Waiting legs and passing legs choose from different subsets of the stops.
		ImmutableList<TrackConnection> next = targets.iteratorFor(wait ? PathSet.WaitMode.WAIT : PathSet.WaitMode.PASS);
		int size = next.size();
		if (size == 0) {
			return ImmutableList.empty();
		}
		ArrayBuilder<RouteBlock> result = ArrayBuilder.create();
		SelectionMode order = rule.getOrder();
		// A single candidate needs no sorting.
		if (size == 1) {
			tryExtend(result, prevElement, next.getLast(), rule, nextIndex);
		} else if (order == SelectionMode.FIRST) {
			if (!wait) {
				next = next.sortedWithUnstable(RouteComparator.PASS_ORDER);
			} else {
				if (rule.isStrict()) {
					next = next.sortedWithUnstable(RouteComparator.SHUTTLE_ORDER);
				}
			}
			for (TrackConnection path : next) {
				if (tryExtend(result, prevElement, path, rule, nextIndex)) {
					break;
				}
			}
		} else {
			/*
			 * Sort available paths by order set in options so
			 * routes could be added into the result list in proper order.
			 */
			switch (order) {
			case LENGTH:
				RouteComparator byLength;
				if (!wait) {
					byLength = RouteComparator.PASS_LENGTH;
				} else if (rule.isStrict()) {
					byLength = RouteComparator.SHUTTLE_LENGTH;
				} else {
					byLength = RouteComparator.LENGTH;
				}
				next = next.sortedWithUnstable(byLength);
				break;
			// Only non-strict waiting legs are really shuffled; passing and strict legs use a
			// fixed comparator.
			case RANDOM:
				if (!wait) {
					next = next.sortedWith(RouteComparator.PASS);
				} else if (rule.isStrict()) {
					next = next.sortedWith(RouteComparator.SHUTTLE);
				} else {
					next = next.shuffled();
				}
				break;
			case DIRECTION:
				if (!wait) {
					next = next.sortedWith(RouteComparator.PASS_DIRECTION);
				} else if (rule.isStrict()) {
					next = next.sortedWith(RouteComparator.SHUTTLE);
				} else {
					next = next.sortedWith(RouteComparator.DIRECTION);
				}
				break;
			// ORDER and PATH sort candidates the same way; PATH also reorders the results by depth
			// below.
			case ORDER:
				//$FALL-THROUGH$
			case PATH:
				if (!wait) {
					next = next.sortedWithUnstable(RouteComparator.PASS_ORDER);
				} else {
					if (rule.isStrict()) {
						next = next.sortedWithUnstable(RouteComparator.SHUTTLE_ORDER);
					}
				}
				break;
			default:
				break;
			}
			// Unlike FIRST, every candidate is tried and every successful extension is kept.
			for (TrackConnection path : next) {
				tryExtend(result, prevElement, path, rule, nextIndex);
			}
			if (result.size() > 1) {
				// Path order sorts the results by depth
				switch (order) {
				case PATH:
					result.sort(BlockOrder.DEPTH);
					break;
				default:
					break;
				}
			}
		}
		return dedupe(result);
	}
	/**
	 * Starts a tree at block and side, with children taken from leg index 1 onward, so leg 0 is
	 * not walked here.
	 */
	private RouteBlock buildPath(Locomotive4 block, TrackSide sideType, FlowInfo rule) {
		TrackConnection prevElement = new TrackConnection(block, sideType);
		return RouteBlock.createWithChildren(prevElement, rule, findNext(prevElement, 1));
	}
	/**
	 * Automatic sensors always get the default rule. Otherwise the start rule is used when the
	 * block cannot be found from the connection's node.
	 */
	private FlowInfo pathPriority(TrackConnection prevElement, Locomotive4 block) {
		if (prevElement.getSensorState().getCapability().isAutomatic()) {
			return FlowInfo.DEFAULT;
		}
		if (TrackSearch.findAt(prevElement.getState().getNode(), block) == null) {
			return FlowInfo.START;
		}
		return FlowInfo.DEFAULT;
	}
	public boolean isChangeDirAllowed() {
		return router.hasOption(PathFinder2.PathOption.CHANGE_DIR);
	}
	
	/**
	 * Only a passing rule with following elements can change. It becomes waiting at
	 * WaitPosition.START when pathPriority gives a waiting rule for the last following element's
	 * block.
	 */
	private FlowInfo adjustPriority(TrackConnection prevElement, FlowInfo rule, ImmutableList<RouteBlock> nextElements) {
		if (!rule.isWaiting() && !nextElements.isEmpty()) {
			FlowInfo newRule = pathPriority(prevElement, nextElements.getLast().getSensorState());
			if (newRule.isWaiting()) {
				rule = rule.withWaitingAndMode(newRule.getWaiting(), WaitPosition.START);
			}
		}
		return rule;
	}
	/**
	 * A node that gathered children from merged duplicates gets them deduplicated again; a
	 * terminal node keeps its original block.
	 */
	private RouteBlock combine(PathNode prev, PathNode next) {
		RouteBlock result = prev.getElement();
		if (!next.isTerminal()) {
			ImmutableList<RouteBlock> nextPaths = dedupe(next.getPaths());
			result = RouteBlock.createWithChildren(result.getSegment(), result.getRule(), nextPaths);
		}
		return result;
	}
	/**
	 * Merge two paths which start from the same track segment
	 * @param first first path
	 * @param second second path
	 * @return single-element list with the merged path
	 */
	private ImmutableList<RouteBlock> merge(RouteBlock first, RouteBlock second) {
		// When one side has no children, the other is returned as is. Otherwise the children are
		// concatenated under the first path's segment and rule and deduplicated again, which
		// recurses down the tree.
		ImmutableList<RouteBlock> thisPaths = first.getChildren();
		ImmutableList<RouteBlock> otherPaths = second.getChildren();
		int thisSize = thisPaths.size();
		int otherSize = otherPaths.size();
		RouteBlock result;
		if (thisSize == 0) {
			result = second;
		} else if (otherSize == 0) {
			result = first;
		} else {
			ArrayBuilder<RouteBlock> nextList = ArrayBuilder.createWithCapacity(thisSize + otherSize);
			addAll(nextList, thisPaths);
			addAll(nextList, otherPaths);
			result = RouteBlock.createWithChildren(first.getSegment(), first.getRule(), dedupe(nextList));
		}
		return ImmutableList.ofSingle(result);
	}
	/**
	 * Walks a transition tree depth first. Each inner node wraps the current step as the only
	 * child of a new RouteBlock at that node, and each leaf adds the step reached so far. For a
	 * root r with child a, whose only child b is a leaf, the result gains a block at a whose
	 * single child is the block at r.
	 */
	private void appendPaths(ArrayBuilder<RouteBlock> result, ImmutableList<RouteTree> paths, RouteBlock lastStep) {
		ImmutableList<RouteBlock> list = null;
		for (RouteTree path : paths) {
			ImmutableList<RouteTree> nextPaths = path.getChildren();
			if (nextPaths.isEmpty()) {
				// Leaf transition: the step is added as is
				result.add(lastStep);
				continue;
			}
			TrackConnection prevElement = path.getNode();
			FlowInfo nextRule = pathPriority(prevElement, lastStep.getSensorState());
			// The one-element child list is built once and shared by all sibling branches, since
			// they all wrap the same step.
			if (list == null) {
				list = ImmutableList.ofSingle(lastStep);
			}
			RouteBlock nextStep = RouteBlock.createWithChildren(prevElement, nextRule, list);
			appendPaths(result, nextPaths, nextStep);
		}
	}
	private boolean tryExtend(ArrayBuilder<RouteBlock> result, TrackConnection prevElement, TrackConnection nextElement, FlowInfo rule, int nextIndex) {
		// Info may be null, and then the scale check is skipped.
		Train info = LocoUtils.getLocoInfo(context);
		// Scale compatibility
		Locomotive4 endBlock = nextElement.getSensorState();
		if (info != null && !SpeedScale.isAllowedOn(info, endBlock)) {
			return false;
		}
		// Space check when waiting with length order
		boolean isLast = rule.getOrder().isLength() && rule.isWaiting();
		if (isLast && !hasClearance(endBlock)) {
			return false;
		}
		boolean strict = rule.getFilters().contains(RouteLockType.STRICT);
		Collection<RouteTree> subPaths = router.getTransitions(prevElement, nextElement, strict);
		// An interrupted thread ends the extension as a failure, with nothing added to result.
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		boolean success = false;
		for (RouteTree nextPath : subPaths) {
			ImmutableList<RouteTree> nextElements = nextPath.getChildren();
			// Transitions without children add nothing and don't count as success.
			if (nextElements.isEmpty()) {
				continue;
			}
			TrackConnection nextItem = nextPath.getNode();
			// The following leg is resolved first, so the step can carry its subtree and its rule
			// can be adjusted from it.
			ImmutableList<RouteBlock>nextElements2 = findNext(nextItem, nextIndex + 1);
			FlowInfo nextRule2 = adjustPriority(nextItem, rule, nextElements2);
			RouteBlock nextStep = RouteBlock.createWithChildren(nextItem, nextRule2, nextElements2);
			appendPaths(result, nextElements, nextStep);
			success = true;
		}
		return success;
	}
	/**
	 * Keeps the subtree of element at block and side, or at block on any side when direction
	 * change is allowed, but only if that subtree has children.
	 */
	private void addIfValid(Locomotive4 block, TrackSide side, ListDeque<RouteBlock> targets, RouteBlock element) {
		RouteBlock result = element.findBlockFor(block, side);
		if (result == null && isChangeDirAllowed()) {
			result = element.findBlock(block);
		}
		if (result != null && !result.getChildren().isEmpty()) {
			targets.add(result);
		}
	}
	/**
	 * Merge paths with the same segment and rule.
	 * @param sourcePaths original paths list
	 * @return immutable list with minimal number of paths
	 */
	private ImmutableList<RouteBlock> dedupe(ArrayBuilder<RouteBlock> sourcePaths) {
		int nextSize = sourcePaths.size();
		if (nextSize <= 1) {
			return sourcePaths.build();
		}
		// Two paths are compared directly, without building the map.
		if (nextSize == 2) {
			RouteBlock firstPath = sourcePaths.first();
			RouteBlock secondPath = sourcePaths.last();
			if (firstPath.canMergeWith(secondPath)) {
				return merge(firstPath, secondPath);
			}	
			return sourcePaths.build();
		}
		// The ordered map keeps first-seen order. A later path that can merge with an earlier one
		// adds its children to the earlier node. Example: A and C share segment and rule but B
		// does not, so [A, B, C] gives two entries: A holding the children of A and C, then B.
		Map<PathNode, PathNode> set = MapFactory.newOrderedMap();
		sourcePaths.forEach(route -> {
			PathNode result = new PathNode(route);
			PathNode prev = set.get(result);
			if (prev == null) {
				set.put(result, result);
			} else {
				prev.addPaths(route.getChildren());
			}
		});
		// No duplicates were found, so the source list is returned unchanged.
		if (set.size() == nextSize) {
			return sourcePaths.build();
		}
		return ImmutableList.copyOfMapEntries(set, this::combine);
	}
	/**
	 * Returns null for fewer than two legs or when no start stop gives a valid subtree. A stop
	 * that already leads to block and side returns its tree at once if it has children. Otherwise
	 * every other stop is expanded, and the candidate with the most direct children wins, the
	 * first on ties: child counts 2, 3, 3 pick the first 3.
	 */
	public RouteBlock findPath(Locomotive4 block, TrackSide sideType) {
		if (elements.size() < 2) {
			return null;
		}
		Leg last = elements.getLast();
		FlowInfo rule = last.getRules();
		PathSet start = last.getStops();
		
		logger.fine("Start path finder");
		for (TrackConnection item : start) {
			// Finish instantly if destination found
			if (item.leadsTo(block, sideType)) {
				RouteBlock firstPath = buildPath(block, sideType, rule);
				if (firstPath != null && !firstPath.getChildren().isEmpty())  {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(router.toString());
					}
					return firstPath;
				}
			}
		}
		ListDeque<RouteBlock> pathList = ListDeque.withCapacity(start.size());
		Consumer<RouteBlock> fn = block2 -> addIfValid(block, sideType, pathList, block2);
		// Links without direction are tried from both ends
		for (TrackConnection item : start) {
			if (item.leadsTo(block, sideType)) {
				continue;
			}
			Locomotive4 nextBlock = item.getSensorState();
			TrackSide nextSide = item.getSensor();
			TrackSide outDir = TrackSide.PREV;
			// Non-directional stops are always tried toward NEXT. PREV is tried as well only when
			// shunting is allowed or the block runs both ways.
			if (!nextSide.isDirectional()) {
				fn.accept(buildPath(nextBlock, TrackSide.NEXT, rule));
				if (!isShuntAllowed() && !nextBlock.getDirection().isBothWays()) {
					continue;
				}
				outDir = TrackSide.PREV;
			} else {
				outDir = nextSide;
			}
			RouteBlock firstPath = buildPath(nextBlock, outDir, rule);
			fn.accept(firstPath);
		}
		if (pathList.isEmpty()) {
			return null;
		}
		RouteBlock routeWithMaxLength = pathList.firstElement();
		if (pathList.isEmpty()) {
			return routeWithMaxLength;
		}
		RouteBlock longestPath = routeWithMaxLength;
		int max = routeWithMaxLength.getChildren().size();
		for (RouteBlock nextPath : pathList) {
			int nextMax = nextPath.getChildren().size();
			if (nextMax > max) {
				longestPath = nextPath;
				max = nextMax;
			}
		}
		return longestPath;
	}
	
	public boolean isShuntAllowed() {
		return router.hasOption(PathFinder2.PathOption.SHUNT);
	}
	
	/**
	 * Map key for dedupe. The hash combines segment and rule while equality uses canMergeWith, so
	 * paths that can merge must also hash alike to be found.
	 */
	static final class PathNode {
		private final RouteBlock element;
		private final int hash;
		
		/**
		 * Created on the first merge or getPaths call and seeded with the element's own children,
		 * so a node that is never merged copies nothing.
		 */
		private ArrayBuilder<RouteBlock> paths;
		
		public PathNode(RouteBlock element) {
			this.element = element;
			this.hash = element.getSegment().hashCode() + element.getRule().hashCode() * 31;
		}
		
		private void ensurePaths() {
			if (paths == null) {
				paths = ArrayBuilder.create();
				addAll(paths, element.getChildren());
			}
		}
		
		public void addPaths(ImmutableList<RouteBlock> nextPaths) {
			ensurePaths();
			addAll(paths, nextPaths);
		}
		public RouteBlock getElement() {
			return element;
		}
		/**
		 * Before any merge, the element's own children decide.
		 */
		public boolean isTerminal() {
			if (paths != null) {
				return paths.isEmpty();
			}
			return element.getChildren().isEmpty();
		}
		public ArrayBuilder<RouteBlock> getPaths() {
			ensurePaths();
			return paths;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || PathNode.class != obj.getClass()) {
				return false;
			}
			PathNode other = (PathNode) obj;
			return element.canMergeWith(other.element);
		}
		@Override
		public int hashCode() {
			return hash;
		}
	}
}
