package app.pathing;

import app.collect.immutable.ListDeque;
import app.layout.model2.Locomotive4;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

/**
 * Resolver that adds each visited group node at the stored locomotive that is not blocked to
 * listeners, as RoutePath.between does for a non-directional end.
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
	public final TrackNode resolve(TrackNode t) {
		GroupNode group = (GroupNode) t;
		if (group.getElement() == node && !group.getChoice().isForbidden()) {
			listeners.add(group);
		}
		// Always null; the call above is the only effect.
		return null;
	}
}
