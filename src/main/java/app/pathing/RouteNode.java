/*
 * Builds a chain of nodes from a vehicle's route entries, one node per entry in order, where next
 * links forward and previous points back to where the current route sequence began. The markers on
 * each entry decide those back links. findFrom walks forward along next to the first entry that
 * has a car matching the given device and side. Both links are volatile fields written only while
 * build runs.
 */
package app.pathing;

import app.layout.model2.CarRoute2;
import app.layout.model2.Locomotive2;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackLocation;
import app.layout.model2.TrackSide;

public final class RouteNode {
	private volatile RouteNode previous;
	private volatile RouteNode next;
	private final CarRoute2 link;
	
	public RouteNode(CarRoute2 link) {
		this.link = link;
	}
	
	public static RouteNode build(Locomotive2 vehicle) {
		// A vehicle with no entries gets no chain at all.
		if (vehicle.getFunctions().isEmpty()) {
			return null;
		} else {
			int markCount = 0;
			RouteNode first = null;
			RouteNode last = null;
			RouteNode startPoint = null;
			RouteNode priorPoint = null;
			for (final CarRoute2 context : vehicle.getFunctions()) {
				last = new RouteNode(context);
				if (first == null) {
					first = last;
				}
				final RouteMarker marker = context.getSettings();
				// A finish entry links back to the most recent start entry since the previous
				// finish, or to the first node when there is none.
				if (marker.isFinish()) {
					if (startPoint != null) {
						last.previous = startPoint;
						startPoint = null;
					} else {
						last.previous = first;
					}
					++markCount;
				}
				// FINISH_START is handled as a finish above before it is recorded as the start of
				// the next sequence.
				if (marker.isStart()) {
					startPoint = last;
				}
				if (priorPoint != null) {
					priorPoint.next = last;
				}
				priorPoint = last;
			}
			// With no finish markers, only the last node gets a back link: to the last start
			// entry, otherwise to the first node. Example: markers NONE, START, NONE give the
			// third node a previous of the second.
			if (markCount == 0) {
				last.previous = startPoint == null ? first : startPoint;
			}
			return first;
		}
	}
	
	public CarRoute2 getLink() {
		return link;
	}

	public RouteNode getPrevious() {
		return previous;
	}
	
	public RouteNode getNext() {
		return next;
	}
	
	public RouteNode findFrom(RailDevice direction, TrackSide side) {
		if (link.hasCarWith(direction, side)) {
			return this;
		} else {
			// Recurses one call per node and gives null once the end of the chain is reached.
			return (next != null) ? next.findFrom(direction, side) : null;
		}
	}
	
	public RouteNode findFrom(TrackLocation location) {
		return findFrom(location.getNode(), location.getPosition3());
	}
}
