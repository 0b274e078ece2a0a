/*
 * Adapts PathFinder2.collectConnection to the Resolver interface: each resolved node is cast to
 * GroupNode, its connection is added to the shared sink, and null is returned every time.
 */
package app.pathing;

import app.collect.immutable.ListDeque;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

public final class CollectingVisitor implements Resolver {
	public final ListDeque sink;

	public CollectingVisitor(ListDeque sink) {
		this.sink = sink;
	}

	@Override
	public final TrackNode resolve(TrackNode node) {
		PathFinder2.collectConnection(sink, (GroupNode) node);
		return null;
	}
	
}
