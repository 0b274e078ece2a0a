/*
 * Immutable description of a path to a target track location, holding the route positions, the
 * feedback entries collected from the route, a turn direction and a progress state. create looks
 * the route up through RouteUtils3 and returns the shared EMPTY lane when the target side is unset
 * or no route is found. Progress moves between CREATED, RESERVED and ENTERED through the with
 * methods, each returning this when the state already matches and a copy otherwise. A lane without
 * a target node counts as empty, and EMPTY is built that way.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.BlockPosition;
import app.layout.model2.Controllable;
import app.layout.model2.ElementPair;
import app.layout.model2.ObjectType;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteUtil;
import app.layout.model2.RouteUtils3;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.TrackLocation;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.TurnDirection;
import c.a.n.e.table.Route;

import java.util.Iterator;
import java.util.function.Consumer;

public final class Lane implements Iterable<BlockPosition>
{
	private static final ImmutableList<ElementPair> EMPTY_FEEDBACK = ImmutableList.empty();

	public static enum LaneState
	{
		CREATED,
		RESERVED,
		ENTERED;
	}

	/**
	 * Shared result for failed lookups: no node, no side, no direction, an empty route and no
	 * feedback.
	 */
	public static Lane EMPTY = new Lane(null, TrackSide.NONE, TurnDirection.NONE, TrackRoute.EMPTY, EMPTY_FEEDBACK, LaneState.CREATED);

	/**
	 * Derives the turn direction from the branching sections of the route.
	 */
	private static TurnDirection findDirection(TrackRoute route)
	{
		// Scans in route order and stops at the first branch that decides a side. A branch spec
		// other than BRANCH_LEFT or BRANCH_RIGHT falls back to the option reported by the block at
		// that position. A missing block, or one without a LEFT or RIGHT option, lets the scan
		// continue, and NONE is returned when nothing decides.
		TurnDirection result = TurnDirection.NONE;

		for (BlockPosition pi : route)
		{
			ObjectType ot = pi.getObject();

			if (!(ot instanceof SectionSpec))
				continue;

			SectionSpec spec = (SectionSpec) ot;

			if (!spec.isBranch())
				continue;

			if (spec == SectionSpec.BRANCH_LEFT)
			{
				result = TurnDirection.LEFT;
				break;
			}
			else if (spec == SectionSpec.BRANCH_RIGHT)
			{
				result = TurnDirection.RIGHT;
				break;
			}

			// The block at such a branch section is assumed to be Controllable, so any other block
			// type fails on this cast.
			Controllable c = (Controllable) pi.getBlock();

			if (c == null)
				continue;

			SectionOptions opt = c.getSignalAspect();
			if (opt == SectionOptions.LEFT)
			{
				result = TurnDirection.LEFT;
				break;
			}
			else if (opt == SectionOptions.RIGHT)
			{
				result = TurnDirection.RIGHT;
				break;
			}
		}

		return result;
	}

	public static Lane create(TrackLocation source, TrackLocation target)
	{
		RailDevice targetNode = target.getNode();
		TrackSide side = target.getPosition3();

		if (!side.isSet())
			return EMPTY;

		// findRoute fills this builder with positions, and it is copied into the lane only after a
		// route has been found.
		ListDeque<BlockPosition> builder = ListDeque.empty();

		Route route = RouteUtils3.findRoute(source.getNode(), source.getPosition3(), targetNode, side, builder);

		if (route == null)
			return EMPTY;

		ImmutableList<ElementPair> feedback = RouteUtil.collectEntries(route);
		TrackRoute items = TrackRoute.of(ImmutableList.copyOfIndexed(builder));

		TurnDirection direction = route.getKind();

		// Route kinds that depend on switch settings are resolved by scanning the branch sections;
		// any other kind is kept exactly as the route reports it.
		if (direction.isDependent())
			direction = findDirection(items);

		return new Lane(targetNode, side, direction, items, feedback, LaneState.CREATED);
	}

	private final RailDevice segment;
	private final TrackSide kind;
	private final TurnDirection direction;
	private final TrackRoute items;
	private final ImmutableList<ElementPair> feedback;
	private final LaneState state;

	private Lane(RailDevice segment, TrackSide kind, TurnDirection direction, TrackRoute items, ImmutableList<ElementPair> feedback, LaneState state)
	{
		this.segment = segment;
		this.kind = kind;
		this.direction = direction;
		this.items = items;
		this.feedback = feedback;
		this.state = state;
	}

	public String getName()
	{
		// Lanes without a node, such as EMPTY, are named with a dash.
		return segment != null ? segment.getLabel() : "-";
	}

	/**
	 * @return the items
	 */
	public TrackRoute getItems()
	{
		return items;
	}

	/**
	 * @return the direction
	 */
	public TurnDirection getDirection()
	{
		return direction;
	}

	public boolean isEntered()
	{
		return state == LaneState.ENTERED;
	}

	public boolean isReserved()
	{
		return state == LaneState.RESERVED;
	}

	public boolean isStarted()
	{
		// True for both RESERVED and ENTERED.
		return state != LaneState.CREATED;
	}

	public Lane withCreated()
	{
		if (state == LaneState.CREATED)
			return this;
		else
			return new Lane(segment, kind, direction, items, feedback, LaneState.CREATED);
	}

	public Lane withReserved()
	{
		if (state == LaneState.RESERVED)
			return this;
		else
			return new Lane(segment, kind, direction, items, feedback, LaneState.RESERVED);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Iterable#forEach(java.util.function.Consumer)
	 */
	@Override
	public void forEach(Consumer<? super BlockPosition> action)
	{
		items.forEach(action);
	}

	public Lane withEntered()
	{
		if (state == LaneState.ENTERED)
			return this;
		else
			return new Lane(segment, kind, direction, items, feedback, LaneState.ENTERED);
	}

	public ImmutableList<ElementPair> getFeedback()
	{
		return feedback;
	}

	public boolean isEmpty()
	{
		return segment == null;
	}

	/**
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<BlockPosition> iterator()
	{
		return items.iterator();
	}

	public TrackSide getKind()
	{
		return this.kind;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "Lane=" + getName() + ", dir=" + direction + ", items=" + items.size();
	}

	/**
	 * @return the first item, or <code>null</code> if there are no items
	 */
	public BlockPosition getFirstItem()
	{
		return items.isEmpty() ? null : items.getItem(0);
	}

	/**
	 * @return the segment
	 */
	public RailDevice getSegment()
	{
		return segment;
	}
}
