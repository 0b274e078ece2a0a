package app.pathing;

import app.collect.immutable.ListDeque;
import app.layout.model2.Locomotive4;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

/**
 * Resolver that passes each visited node, cast to GroupNode, to RoutePath.access$100 along with
 * the stored locomotive and listeners.
 */
public final class NodeUpdater implements Resolver {
	public final Locomotive4 node;
	public final ListDeque listeners;

	public NodeUpdater(Locomotive4 node, ListDeque listeners) {
		super();
		this.node = node;
		this.listeners = listeners;
	}

	@Override
	public final TrackNode apply(TrackNode t) {
		RoutePath.access$100(node, listeners, (GroupNode) t);
		// Always null; the call above is the only effect.
		return null;
	}
}
