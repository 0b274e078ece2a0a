/*
 * Keeps a synchronized deque of route blocks for a running route, with the followed block at the
 * head and continuations added at the tail. push starts the stack or swaps the tail for a block
 * with the same sensor state. nextRoute appends a child of the tail, and popAll and popIf remove
 * passed blocks from the head.
 */
package app.pathing;

import app.collect.immutable.ListDeque;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackConnection;

import java.util.List;
import java.util.ListIterator;

public final class RouteStack {

	private final ListDeque<RouteBlock> routes = ListDeque.empty();
	
	public static boolean isNull(RouteBlock route) {
		// A leaf counts the same as no route at all.
		return route == null || route.isLeaf();
	}

	public synchronized RouteBlock nextRoute(final RouteBlock block) {
		if (this.routes.isEmpty()) {
			return null;
		} else {
			final RouteBlock oldRoute = this.routes.lastElement();
			// Only a child of the current tail may be appended. The method returns the tail it was
			// attached under, or null.
			if (oldRoute.getChildren().contains(block)) {
				this.routes.add(block);
				return oldRoute;
			} else {
				return null;
			}
		}
	}

	public synchronized void clear() {
		this.routes.clear();
	}

	public synchronized void push(final RouteBlock block) {
		if (this.routes.isEmpty()) {
			this.routes.add(block);
		} else if (this.routes.lastElement().getSensorState() == block.getSensorState()) {
			this.routes.removeTail();
			this.routes.add(block);
		}
	}

	public synchronized RouteBlock peek() {
		return this.routes.isEmpty() ? null : this.routes.firstElement();
	}

	public Locomotive4 peekPoint() {
		final RouteBlock block = peek();
		return block != null ? block.getSensorState() : null;
	}

	public synchronized RouteBlock last() {
		return this.routes.isEmpty() ? null : this.routes.lastElement();
	}

	public synchronized RouteBlock second() {
		return this.routes.size() < 2 ? null : this.routes.get(1);
	}

	public Locomotive4 secondPoint() {
		final RouteBlock block = second();
		return block != null ? block.getSensorState() : null;
	}

	public synchronized void replace(final RouteBlock block) {
		this.routes.clear();
		this.routes.add(block);
	}

	public boolean isEmptyRoute() {
		return isNull(peek());
	}

	/**
	 * Each point must match the current head's sensor state by reference. At the first mismatch
	 * the method returns false, leaving any heads already removed gone. Example: points [p1,p2]
	 * against heads p2 then p1 removes both and returns true.
	 */
	public synchronized boolean popAll(final List<Locomotive4> points) {
		// walk the points backwards, removing a matching head entry for each
		final ListIterator<Locomotive4> iter = points.listIterator(points.size());
		while (iter.hasPrevious()) {
			final Locomotive4 pair = iter.previous();
			final RouteBlock block = peek();
			if (block == null || block.getSensorState() != pair) {
				return false;
			}
			this.routes.removeHead();
		}
		return true;
	}

	public synchronized boolean popIf(final RouteBlock block) {
		// The head is compared by reference, not by equals.
		if (!this.routes.isEmpty() && this.routes.firstElement() == block) {
			this.routes.removeHead();
			return true;
		} else {
			return false;
		}
	}

	public synchronized int size() {
		return this.routes.size();
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append("Route list: [");
		boolean first = true;
		for (final RouteBlock block : this.routes) {
			final TrackConnection segment = block.getSegment();
			if (first) {
				first = false;
			} else {
				buf.append(", ");
			}
			buf.append(segment.getSensorState().getName());
			buf.append(" at ");
			buf.append(segment.getSensor());
		}
		return buf.append("]").toString();
	}

}
