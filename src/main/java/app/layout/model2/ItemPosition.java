package app.layout.model2;

/**
 * The position of an item given by an index and further items.
 */
public final class ItemPosition {

	/** Indicates that there is no valid index. */
	public static final ItemPosition NOWHERE = new ItemPosition(-1);
	
	/** The position with index 0. */
	public static final ItemPosition START = new ItemPosition(0);
	
	/** No clearance position: the position START, which releases every block behind. */
	public static final ItemPosition NONE = START;
	
	/** A valid position past every index: the length reaches beyond all items. */
	public static final ItemPosition END = new ItemPosition(Integer.MAX_VALUE);
	
	/** A cache of the positions with index 0 - 2 */
	private static final ItemPosition[] CACHE = {
		START,
		new ItemPosition(1),
		new ItemPosition(2),
	};
	
	private final int index;
	private final TrackRoute items;

	private ItemPosition(int index) {
		this.index = index;
		items = TrackRoute.EMPTY;
	}

	private ItemPosition(int index, TrackRoute items) {
		this.index = index;
		this.items = items;
	}
	
	/**
	 * Returns the position for the given index without further items.
	 * @param index the item index
	 */
	public static final ItemPosition of(int index) {
		// Checked first, since a negative index would fail the CACHE lookup; every negative index
		// returns the same NOWHERE.
		if (index < 0) return NOWHERE;
		// Indexes 0 to 2 reuse cached instances; 3 and above allocate a new one.
		if (index < CACHE.length) return CACHE[index];
		
		return new ItemPosition(index);
	}
	
	/**
	 * Returns the position for the given index and further items.
	 * @param index the item index
	 * @param items the further items
	 */
	public static final ItemPosition of(int index, TrackRoute items) {
		// Every negative index returns NOWHERE and drops the given items.
		if (index < 0) return NOWHERE;
		// The cache is used only when the items are empty, because cached entries hold
		// TrackRoute.EMPTY.
		if (index < CACHE.length && items.isEmpty()) return CACHE[index];
		
		return new ItemPosition(index, items);
	}
	
	/** 
	 * Gets the current item index. 
	 */
	public int getIndex() { 
		return index;
	}
	
	/** 
	 * Gets the further items.
	 * @return the items
	 */
	public TrackRoute getItems() { 
		return items;
	}
	
	/** Determines whether the index is not negative. */
	public boolean isValid() {
		return index >= 0;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		} else if (that == null || that.getClass() != ItemPosition.class) {
			return false;
		} else {
			var location = (ItemPosition) that;
			
			return index == location.index && items.containsAll(location.items);
		}
	}
	
	@Override
	public int hashCode() {
		// Combines index and items, the two fields equals compares.
		return index ^ items.hashCode();
	}
	
	@Override
	public String toString() {
		return "Index=" + index + ", items=" + items;
	}

}
