/*
 * A Resolver that adds each visited node, cast to GroupNode, to items when its element is the
 * owner section and its choice is not forbidden. It always returns null.
 */
package app.signal;

import app.layout.model2.TrackSection;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

import java.util.Collection;

/**
 * Collects the section of each resolved node into the given items.
 */
public final class SectionCollector implements Resolver {

	public final TrackSection owner;

	public final Collection items;

	public SectionCollector(TrackSection owner, Collection items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	public final TrackNode resolve(TrackNode item) {
		// A node that is not a GroupNode makes this cast throw ClassCastException.
		GroupNode group = (GroupNode) item;
		if (group.getElement() == owner && !group.getChoice().isForbidden()) {
			items.add(group);
		}
		return null;
	}
}
