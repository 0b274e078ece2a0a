/*
 * Keeps the entries in list order and also places each one in a fixed-size array at the index its
 * getStep() gives. This lets lookups work by list position (getAt, getIdAt) and by step (isSet).
 * With capacity 8 and entries with steps 5 then 2, getAt(0) is the step-5 entry, indexOf(2) is 1,
 * and isSet(5) is true.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Collection;

public class SlotList<C extends Connection2 > implements SlotContainer {
	
	private final C[] slots;
	protected final ImmutableList<C> items;
	
	protected SlotList(final C[] slots, final ImmutableList<C> entries) {
		this.slots = slots;
		items = entries;
		
		for (final C out : entries) {
			// Fills the passed array in place. A step outside 0..length-1 throws
			// ArrayIndexOutOfBoundsException, and a repeated step keeps the later entry.
			this.slots[out.getStep()] = out;
		}
	}

	public final ImmutableList<C> getItems() {
		return items;
	}

	public final C find(final Signal3 node) {
		return items.findBy(Connection2::getNode, node);
	}

	public final C getAt(final int slot) {
		// Positions out of range give null instead of throwing, unlike getIdAt and isSet.
		return slot >= 0 && slot < items.size() ? items.get(slot) : null;
	}
	
	public final int size() {
		return items.size();
	}
	
	public final int indexOf(final int slot) {
		return items.indexWhere(segment -> segment.getStep() == slot);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean equals(final Object obj) {
		boolean match = true;
		
		if (this != obj) {
			if (obj == null || getClass() != obj.getClass()) {
				match = false;
			} else {
				final SlotList<?> other = (SlotList<?>) obj;
				match = capacity() == other.capacity() && items.equals(other.items);
			}
		}
		return match;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void collectInto(final Collection<? super Signal3> set) {
		for (final C out  : items) {
			final Signal3 node = out.getNode();
			
			if (node != null) {
				set.add(node);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int count() {
		return items.size();
	}

	public final int getIdAt(final int index ) {
		return items.get(index).getStep();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int hashCode() {
		return capacity() ^ items.hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int capacity() {
		return slots.length;
	}
	
	public final boolean isSet(final int index) {
		return slots[index] != null;
	}
}
