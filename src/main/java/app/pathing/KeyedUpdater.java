package app.pathing;

import app.collect.immutable.ListDeque;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackSide;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

/**
 * Resolver that adds each visited group node at the stored locomotive that is not blocked and
 * covers the stored track side to listeners, as RoutePath.between does for a directional end.
 */
public final class KeyedUpdater implements Resolver {
	public final Locomotive4 node;
	public final TrackSide key;
	public final ListDeque listeners;

	public KeyedUpdater(Locomotive4 node, TrackSide key, ListDeque listeners) {
		super();
		this.node = node;
		this.key = key;
		this.listeners = listeners;
	}

	@Override
	public final TrackNode resolve(TrackNode k) {
		GroupNode group = (GroupNode) k;
		if (group.getElement() == node && !group.getChoice().isForbidden() && group.getSide().covers(key)) {
			listeners.add(group);
		}
		// Always null; the call above is the only effect.
		return null;
	}
}
