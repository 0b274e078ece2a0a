/*
 * Walks a chain of RouteNode entries built from one train to decide which track locations the
 * resolver may head for next. setCurrentInit places current2 at the node found for the starting
 * location, resets the step count and precomputes next. Each later setCurrent moves next into
 * current2 and asks nextCandidate for the following node. nextCandidate may step back to a
 * previous node until the step limit is reached. candidatesFor turns the next node's cars into
 * locations reachable from the current segment, and buildLane picks the lane to use among them.
 */
package app.pathing;

import app.layout.model2.CarRoute2;
import app.layout.model2.Locomotive2;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackLocation;
import app.layout.model2.TrackSide;
import app.layout.model2.WaitingChance;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.TrackNode;
import app.signal.Lane;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;

public final class CandidateSearch extends RouteResolver {
	private final int maxSteps;
	private final RouteNode first;
	private RouteNode current2;
	private RouteNode next;
	/**
	 * Counts nextCandidate calls that found a previous node; only setCurrentInit sets it back to
	 * zero.
	 */
	private int stepCount;
	
	public CandidateSearch(RouteController2 controller, Locomotive2 train) {
		super(controller);
		this.first = RouteNode.build(train);
		// Read from the train's getAddress; zero disables the backward-step limit in
		// nextCandidate.
		this.maxSteps = train.getAddress();
		initCandidates();
	}
	
	/**
	 * When current has a previous node, a step is counted. While the route is not strict
	 * (isClear) and under maxSteps (0 means unlimited), the walk goes back. Otherwise it goes
	 * forward, finishing the route (stop) when there is no next. Example: with maxSteps 3, steps 1 and 2 go back and step 3 goes forward.
	 */
	private RouteNode nextCandidate() {
		RouteNode current = current2;
		if (current == null) {
			return null;
		}
		
		RouteNode result = current.getNext();
		RouteNode previous = current.getPrevious();
		if (previous != null) {
			stepCount++;
			if (!isClear()) {
				int max = maxSteps;
				if (max == 0 || stepCount < max) {
					return previous;
				}
				if (result == null) {
					stop();
				}
			}
		}
		
		return result;
	}

	/**
	 * Serves as the findFirst visitor. It returns the node, ending the search, once the candidate
	 * matches this node's device on the opposite side and canPass allows it; otherwise it returns
	 * null. For a candidate whose position is marked previous, the duplicate check looks for a
	 * location built from the device and side rather than the candidate itself, but the candidate
	 * is what gets added.
	 */
	private GroupNode collectCandidate(TrackLocation element, ListDeque target, GroupNode node) {
		RailDevice device = (RailDevice) node.getElement();
		if (device != null) {
			TrackSide side = node.getSide().opposite();
			if (element.matches(device, side) && canPass(device, side)) {
				if (!target.contains(element.getPosition3().isPrev() ? new TrackLocation(device, side) : element)) {
					target.add(element);
				}
				
				return node;
			}
		}
		
		return null;
	}

	@Override
	public synchronized WaitingChance waitingFor(RailDevice device) {
		refreshCurrent(device);
		// With no current node the device's layout is the waiting chance, instead of the route's
		// car state.
		if (current2 == null) {
			return device.getLayout();
		}
		CarRoute2 route = current2.getLink();
		return route.getCarState();
	}

	@Override
	public void update(RailDevice item) {
		// Updates are ignored while hasCandidates reports true, so an active walk keeps its
		// position.
		if (!hasCandidates()) {
			initCandidates();
		}
	}
	
	@Override
	protected Lane buildLane(TrackLocation current, ImmutableList<TrackLocation> candidates) {
		if (candidates.isEmpty()) {
			return Lane.EMPTY;
		}
		
		Lane result2 = Lane.EMPTY;
		// A lane to a different location is returned at once, while a lane back onto the current
		// location is only kept as a fallback, the first one found. Example: candidates [same,
		// other], both enterable, give the lane to other.
		for (TrackLocation found : candidates) {
			if (canEnter(found)) {
				Lane result = Lane.create(current, found);
				if (!result.isEmpty()) {
					if (!current.isSameAs(found)) {
						return result;
						
					} else if (result2.isEmpty()) {
						result2 = result;
					}
				}
			}
		}
		
		return result2;

	}
	
	@Override
	protected void setCurrent(TrackLocation element) {
		super.setCurrent(element);
		// Order matters: current2 must take the precomputed next before nextCandidate runs,
		// because nextCandidate reads current2.
		current2 = next;
		next = nextCandidate();
	}
	
	@Override
	protected final ImmutableList<TrackLocation> candidatesFor(TrackLocation element) {
		RouteNode next = this.next;
		if (next == null) {
			return ImmutableList.empty();
		}
		
		CarRoute2 route = next.getLink();
		ImmutableList<TrackLocation> target = route.getCars();
		if (target.isEmpty()) {
			return ImmutableList.empty();
		}
		
		// Routes with RANDOM selection have their cars shuffled before matching.
		if (route.getSwitches().isRandom()) {
			target = target.shuffled();
		}
		
		// Each car searches the graph from the element's segment node and results keep car order,
		// so the shuffle above changes which match comes first.
		TrackNode source = element.getSegment().getNode();
		ListDeque items = ListDeque.withCapacity(target.size());
		for (TrackLocation candidate : target) {
			source.findFirst(node -> collectCandidate(candidate, items, node));
		}
		
		return ImmutableList.copyOfIndexed(items);
	}
	
	@Override
	protected void setCurrentInit(TrackLocation item) {
		super.setCurrentInit(item);
		stepCount = 0;
		// Restarts the walk with a zero step count at the node that first finds for the starting
		// location.
		current2 = first.findFrom(item);
		next = nextCandidate();
	}

}
