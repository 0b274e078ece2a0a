package app.pathing;

import app.collect.immutable.ListDeque;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackSide;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

/**
 * Resolver that passes the stored locomotive, track side and listeners with each visited node,
 * cast to GroupNode, to RoutePath.access$000.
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
	public final TrackNode apply(TrackNode k) {
		RoutePath.access$000(node, key, listeners, (GroupNode) k);
		// Always null; the call above is the only effect.
		return null;
	}
}
