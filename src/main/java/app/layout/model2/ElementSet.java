/*
 * Immutable list of side states that exposes their non-null signal sides, with EMPTY shared by
 * sets built from an empty list or left with no side at all.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Collection;

public final class ElementSet extends ItemList<SideState> implements Collectable<Signal3> {

	public static final ElementSet EMPTY = new ElementSet(ImmutableList.empty());

	private ElementSet(ImmutableList<SideState> items) {
		super(items);
	}

	public static ElementSet of(ImmutableList<SideState> states) {
		if (states.isEmpty()) {
			return EMPTY;
		}
		return new ElementSet(states);
	}

	/**
	 * Strips item from each state; getting the same list instance back means nothing changed, and
	 * if no state keeps a side the result is EMPTY.
	 */
	public ElementSet without(Signal3 item) {
		ImmutableList<SideState> newItems = this.items.mapAll(s -> s.removeSide(item));
		if (this.items == newItems) {
			return this;
		}
		if (newItems.anyMatch(s -> s.getSide() != null)) {
			return new ElementSet(newItems);
		}
		return EMPTY;
	}

	@Override
	public void collectInto(Collection<? super Signal3> target) {
		for (SideState state : items) {
			Signal3 item = state.getSide();
			if (item != null) {
				target.add(item);
			}
		}
	}

	@Override
	public int count() {
		return items.size();
	}

	public boolean contains(Signal3 item) {
		// Matches by identity of the side, not by equals.
		return items.anyMatch(s -> s.getSide() == item);
	}
}
