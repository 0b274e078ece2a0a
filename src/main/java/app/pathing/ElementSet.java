package app.pathing;

import app.layout.model2.Block;
import app.collect.immutable.EmptyIterators;
import app.collect.immutable.ImmutableSet;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Simple fast set for track block collection with unique elements
 */
public final class ElementSet extends AbstractSet<Block> {
	/**
	 * Membership is by identity and uses a linear scan, so add costs grow with size. Equal but
	 * distinct blocks are both kept.
	 */
	private int size;
	private Block[] items = new Block[8];
	
	/**
	 * Reset this element collection
	 */
	public void clear() {
		// Only slots below size can be non-null, so clearing stops there.
		for (int i = 0, len = this.size; i < len; i++) {
			items[i] = null;
		}
		this.size = 0;
	}
	/**
	 * Add a block to this element set unless the same instance is already stored
	 * @param e block to add
	 */
	@Override
	public boolean add(Block e) {
		// Identity check against stored blocks
		for (int i = 0, len = this.size; i < len; i++) {
			if (items[i] == e) {
				return false;
			}
		}
		int capacity = size;
		if (capacity == items.length) {
			// Capacity doubles when the array is full: 8, 16, 32, and so on.
			Block[] nextList = new Block[capacity << 1];
			for (int i = 0; i < capacity; i++) {
				nextList[i] = items[i];
			}
			this.items = nextList;
		}
		items[this.size++] = e;
		return true;
	}
	/**
	 * Export all contents as an immutable set and empty this collection.
	 * @return extracted elements as immutable set
	 */
	public ImmutableSet<Block> drain() {
		int len = size;
		switch (len) {
		case 0:
			return ImmutableSet.empty();
		case 1:
			Block[] items = this.items;
			Block only = items[0];
			items[0] = null;
			size = 0;
			return ImmutableSet.singleton(only);
		default:
			items = this.items;
			Block[] nextItems = items;
			// A full array is handed over as is and replaced with a fresh one of the same length.
			// Otherwise the items are copied to an exact-size array and the old slots are cleared,
			// so no block stays referenced.
			if (len == items.length) {
				this.items = new Block[len];
			} else {
				nextItems = new Block[len];
				for (int i = 0; i < len; i++) {
					nextItems[i] = items[i];
					items[i] = null;
				}
			}
			size = 0;
			return ImmutableSet.ofUnique(nextItems);
		}
	}
	/**
	 * Get a block at specified index
	 * @param index block index in collection
	 * @return block at specified index
	 */
	public Block get(int index) {
		// Checks only the array bounds, not size. Indices from size up to capacity return null.
		return items[index];
	}
	@Override
	public Iterator<Block> iterator() {
		if (size == 0) {
			return EmptyIterators.empty();
		}
		return new Iterator<Block>() {
			private int index = 0;
			@Override
			public Block next() {
				return get(index++);
			}
			@Override
			public boolean hasNext() {
				return index < size();	
			}
		};
	}
	/**
	 * Get number of blocks in list
	 * @return number of blocks in list
	 */
	@Override
	public int size() {
		return size;
	}
}
