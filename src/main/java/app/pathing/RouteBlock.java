/*
 * A node in a tree of possible routes: each block pairs a track connection with a flow rule and
 * holds child blocks that continue the route past it. Blocks never change after construction;
 * withChildren and mergeChain produce replacement blocks instead. The lookups scan one level and
 * then recurse into children depth-first. Depth, length and end point follow only the first child
 * at each level. Equality combines segment.sameAs, the rule and the children's contents, while
 * hashCode uses the segment alone.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.Accessory;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteLockType;
import app.layout.model2.Sensing;
import app.layout.model2.StationBlock;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackSide;

public final class RouteBlock implements Sensing {

	/**
	 * This is the connection the block covers; its sensor state and sensor are what the block
	 * reports through Sensing.
	 */
	private final TrackConnection segment;
	
	private final FlowInfo rule;
	
	/**
	 * These are the continuations past this block; an empty list marks a leaf.
	 */
	private final ImmutableList<RouteBlock> children;
	
	private RouteBlock(final TrackConnection segment, final FlowInfo rule, final ImmutableList<RouteBlock> children) {
		this.segment = segment;
		this.rule = rule;
		this.children = children;
		
	}

	public static RouteBlock create(final TrackConnection segment, final FlowInfo rule) {
		return new RouteBlock(segment, rule, ImmutableList.empty());
	}

	public static RouteBlock createWithParent(final TrackConnection segment,
			final FlowInfo rule, final RouteBlock parent) {
		// The supplied block is stored as the only child of the new block.
		return new RouteBlock(segment, rule, ImmutableList.ofSingle(parent));
	}

	public static RouteBlock createWithChildren(final TrackConnection segment,
			final FlowInfo rule, final ImmutableList<RouteBlock> children) {
		return new RouteBlock(segment, rule, children);
	}
	
	/**
	 * The first loop accepts only a matching block that has children. Failing that, each block's
	 * children are searched in list order, and null is returned when nothing matches at any level.
	 */
	public static RouteBlock findByPass(final ImmutableList<RouteBlock> blocks, final Locomotive4 pass) {
		for (final RouteBlock block : blocks) {
			final Locomotive4 check = block.getSensorState();
			if (check == pass) {
				// A leaf with the requested sensor state is passed over, so a match is reported
				// only where the route goes on.
				if (!block.getChildren().isEmpty()) {
					return block;
				}
			}
		}
		for (final RouteBlock parent : blocks) {
			final ImmutableList<RouteBlock> next = parent.getChildren();
			if (!next.isEmpty()) {
				final RouteBlock block = findByPass(next, pass);
				if (block != null) {
					return block;
				}
			}
		}
		return null;
	}

	public static RouteBlock findByPassAndDirection(final ImmutableList<RouteBlock> blocks, final Locomotive4 pass,
			final TrackSide dir) {
		for (final RouteBlock block : blocks) {
			// Unlike findByPass, a matching leaf is accepted here.
			if (block.getSegment().matches(pass, dir)) {
				return block;
			}
		}
		for (final RouteBlock parent : blocks) {
			final ImmutableList<RouteBlock> next = parent.getChildren();
			if (!next.isEmpty()) {
				final RouteBlock block = findByPassAndDirection(next, pass, dir);
				if (block != null) {
					return block;
				}
			}
		}
		return null;
	}
	
	/**
	 * Merges adjacent blocks that share segment and rule into one block whose
	 * children are the joined children of the merged blocks.
	 */
	public static void mergeChain(final ListDeque<RouteBlock> list) {
		boolean changed = false;
		ListDeque<RouteBlock> nested = null;
		int count = list.size();
		// A list of fewer than two blocks has nothing to merge.
		if (count < 2) {
			return;
		}
		RouteBlock prior = list.firstElement();
		int index = 1;
		while (index < count) {
			final RouteBlock block = list.get(index);
			// The block is tested against prior, the first block of the current run, which stays
			// in prior while later matches are absorbed.
			if (block.canMergeWith(prior)) {
				// On the first match of a run, the collected children start with prior's own
				// children.
				if (!changed) {
					if (nested == null) {
						nested = ListDeque.empty();
					}
					nested.addAll(prior.getChildren());
					changed = true;
				}
				nested.addAll(block.getChildren());
				// Removing index-1 slides the current block into index-1 and the next candidate
				// into index, so index is not advanced. Trace for [A1,A2,B] where A1 and A2 merge:
				// the list becomes [A2,B], count drops to 2, and B is examined next.
				list.remove(index - 1);
				--count;
				continue;
			}
			if (changed) {
				// The run has ended: the slot at index-1, holding the run's last block, is
				// overwritten with prior carrying all the collected children. The nested deque is
				// then cleared for the next run. Continuing the trace, [A2,B] becomes [A1',B].
				list.set(index - 1, prior.withChildren(ImmutableList.copyOfIndexed(nested)));
				nested.clear();
				changed = false;
			}
			prior = block;
			++index;
		}
		// A run that reaches the end of the list is written back here, because the loop stops
		// before the branch above runs. Example: [A1,A2] becomes [A2] inside the loop, then [A1']
		// here.
		if (changed) {
			list.set(index - 1, prior.withChildren(ImmutableList.copyOfIndexed(nested)));
		}
	}

	@Override
	public TrackSide getSensor() {
		return this.segment.getSensor();
	}

	@Override
	public Locomotive4 getSensorState() {
		return this.segment.getSensorState();
	}

	protected void appendTo(final StringBuilder buf, int depth) {
		// Indentation grows by two per level, so a depth above 80 cuts the output off below the
		// 41st level of nesting.
		if (depth > 80) {
			return;
		} else {
			for (int i = 0; i < depth; i++) {
				buf.append(' ');
			}
			buf.append("Block=");
			buf.append(this.segment.getSensorState().getName());
			buf.append(" at ");
			buf.append(this.segment.getSensor());
			buf.append('\n');
			for (final RouteBlock block : this.children) {
				block.appendTo(buf, depth + 2);
			}
		}
	}
	
	/**
	 * Only the rules of leaves are checked: an inner block's own shunt filter does not count. The
	 * result is true as soon as any leaf below is a shunt.
	 */
	public boolean anyShunt() {
		if (this.children.isEmpty()) {
			return this.isShunt();
		} else {
			for (final RouteBlock block : this.children) {
				if (block.anyShunt()) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final RouteBlock other = (RouteBlock) obj;
			return this.segment.sameAs(other.segment) && this.rule.equals(other.rule) && this.children.contentEquals(other.children);
		}
	}

	public RouteBlock findBlock(final Locomotive4 pass) {
		return getSensorState() == pass ? this : findByPass(children, pass);
	}

	public RouteBlock findBlockFor(final Locomotive4 pass, final TrackSide side) {
		return this.getSegment().matches(pass, side) ? this : findByPassAndDirection(this.children, pass, side);
	}

	@Override
	public int hashCode() {
		return this.segment.hashCode();
	}

	public TrackConnection getSegment() {
		return this.segment;
	}

	/**
	 * Counts the blocks along the first-child chain, a leaf counting as 1. Example: block, child,
	 * leaf grandchild gives 3.
	 */
	public int getDepth() {
		return !this.children.isEmpty() ? 1 + this.children.getFirst().getDepth() : 1;
	}

	public FlowInfo getRule() {
		return this.rule;
	}

	/**
	 * Calculates the length of the route block path.
	 * 
	 * @return the path length
	 */
	public float getLength() {
		final float start = getSensorState().getLength();
		if (children.isEmpty()) {
			return start;
		} else {
			final float next = children.getFirst().getLength();
			// For non-negative lengths the magnitude is the sum along the first-child chain, and
			// the result is zero or negative whenever any block on that chain, leaf included, has
			// zero length.
			if (start == 0.0f) {
				return !(next <= 0.0f) ? -next : next;
			} else if (next <= 0.0f) {
				// Example with lengths 5, 0, 3: the leaf gives 3, the middle block (start 0) gives
				// -3, and the top gives -5 + -3 = -8. A zero-length leaf under a block of length 5
				// gives -5.
				return -start + next;
			} else {
				return start + next;
			}
		}
	}

	public ImmutableList<RouteBlock> getChildren() {
		return this.children;
	}

	/**
	 * Identifies the last point associated with this route.
	 * 
	 * @return the end point
	 */
	public Locomotive4 getEndPoint() {
		// Continues past this block only through pass-through blocks (open track, turnouts), or
		// through a non-extra station whose next
		// end point has the same accessory instance; otherwise ends here.
		final Locomotive4 firstPoint = getSensorState();
		if (children.isEmpty()) {
			return firstPoint;
		} else if (firstPoint.getCapability().isShared()) {
			return children.getFirst().getEndPoint();
		} else {
			final Accessory function = firstPoint.getAccessory();
			if (function == null) {
				return firstPoint;
			} else {
				// The walk stops here when the point has no station in the accessory's group, or
				// when that station is an extra.
				final StationBlock station = function.getGroup().find(firstPoint);
				if (station != null && !station.isExtra()) {
					final Locomotive4 nextPoint = children.getFirst().getEndPoint();
					// The accessories are compared by reference, so the walk continues only when
					// the next end point belongs to the same instance.
					if (nextPoint.getAccessory() == function) {
						return nextPoint;
					}
				}
				return firstPoint;
			}
		}
	}

	public boolean isCritical() {
		// Reads the filter collection directly, whereas the other filter checks go through
		// hasFilter.
		return rule.getFilters().contains(RouteLockType.CRITICAL);
	}

	/**
	 * Query to determine whether the route rule is marked as entering an
	 * occupied location.
	 * 
	 * @return <code>true</code> if the rule has the enter occupied filter
	 */
	public boolean isEnterOccupied() {
		return this.rule.hasFilter(RouteLockType.ENTER_OCCUPIED);
	}

	public boolean isLeaf() {
		return this.children.isEmpty();
	}

	public boolean isShunt() {
		return this.rule.hasFilter(RouteLockType.SHUNT);
	}

	public boolean canMergeWith(final RouteBlock other) {
		return this.segment.sameAs(other.segment) && this.rule.equals(other.rule);
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		appendTo(buf, 0);
		return buf.toString();
	}

	public boolean isMoving() {
		return this.rule.isWaiting();
	}

	public boolean needsStop() {
		// A leaf never needs a stop. A block with children needs one when its rule is critical or
		// its segment is enabled.
		return children.isEmpty() ? false : isCritical() || segment.isEnabled();
	}

	public boolean isSimpleChain() {
		// This applies the same continuation test as getEndPoint but answers only whether the walk
		// would go on. It also needs at least two children, so a block with a single child is
		// false even at a shared point.
		if (children.size() < 2) {
			return false;
		}
		final Locomotive4 firstPoint = getSensorState();
		if (firstPoint.getCapability().isShared()) {
			return true;
		} else {
			final Accessory function = firstPoint.getAccessory();
			if (function == null) {
				return false;
			} else {
				final StationBlock station = function.getGroup().find(firstPoint);
				if (station != null && !station.isExtra()) {
					final Locomotive4 nextPoint = children.getFirst().getEndPoint();
					if (nextPoint.getAccessory() == function) {
						return true;
					}
				}
				return false;
			}
		}
	}

	public boolean containsPoint(final RollingStock rollingStock) {
		return getSensorState().getSequence().hasTrainOn(rollingStock);
	}

	public RouteBlock withChildren(final ImmutableList<RouteBlock> updated) {
		// Returns this block when the contents are equal, so callers can detect a change by
		// comparing references.
		return children.contentEquals(updated) ? this : new RouteBlock(segment, rule, updated);
	}
}
