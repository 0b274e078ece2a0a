package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.function.Consumer;

/**
 * Immutable list of feedback offsets. A single OTHER offset always maps to the shared ZERO_ONLY.
 */
public final class FeedbackOffsets {

	public static final FeedbackOffsets EMPTY = new FeedbackOffsets(ImmutableList.empty());
	public static final FeedbackOffsets ZERO_ONLY = new FeedbackOffsets(ImmutableList.ofSingle(FeedbackOffset.OTHER));

	public static final FeedbackOffsets of(FeedbackOffset offset) {
		if (offset == null)
			return EMPTY;
		return offset == FeedbackOffset.OTHER ? ZERO_ONLY : new FeedbackOffsets(ImmutableList.ofSingle(offset));
	}
	
	public static final FeedbackOffsets ofList(ImmutableList<FeedbackOffset> offsets) {
		int cnt = offsets.size();
		if (cnt == 0)
			return EMPTY;
		// Empty lists map to EMPTY, and a single OTHER maps to ZERO_ONLY.
		return cnt == 1 && offsets.getFirst() == FeedbackOffset.OTHER ? ZERO_ONLY : new FeedbackOffsets(offsets);
	}
	
	
	private final ImmutableList<FeedbackOffset> offsets;
	
	private FeedbackOffsets(ImmutableList<FeedbackOffset> offsets) {
		this.offsets = offsets;
	}

	/** Checks whether the offsets equal those of the specified other one.
	 *  @param other other FO set
	 *  @return true if the contents are equal
	 */
	public boolean containsAll(FeedbackOffsets other) {
		return offsets.contentEquals(other.offsets);
	}
	/** Performs the action for each offset.
	 *  @param action action to perform
	 */
	public void forEach(Consumer<? super FeedbackOffset> action) {
		offsets.forEach(action);
	}


	/** Retrieves count.
	 *  @return number of items
	 */
	public int size() {
		return offsets.size();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only for the exact class and the same offsets in the same order.
		return this == obj ? true : obj == null || obj.getClass() != FeedbackOffsets.class ? false : containsAll((FeedbackOffsets) obj);
	}

	/** Finds the offset for the specified type.
	 */
	public FeedbackOffset resolve(FeedbackType type) {
		// ZERO_ONLY answers OTHER for every type without a lookup.
		return this == ZERO_ONLY ? FeedbackOffset.OTHER : offsets.findBy(FeedbackOffset::getType, type);
	}

	/** Determines whether the set contains any item.
	 *  @return true if any
	 */
	public boolean isEmpty() {
		return offsets.isEmpty();
	}

	/** Creates the set with all items reversed.
	 *  @return set to use in the opposite direction
	 */
	public FeedbackOffsets normalized() {
		ImmutableList<FeedbackOffset> list = offsets.mapAll(FeedbackOffset::reversed);
		// If mapping returns the same list instance, this set is reused.
		return list == offsets ? this : new FeedbackOffsets(list);
	}

	@Override
	public int hashCode() {
		return offsets.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Feedback offsets");
		sb.append('=').append('[');
		for (FeedbackOffset fo : offsets) {
			sb.append(',').append(fo.getType()).append('=').append(fo.getFront()).append('/').append(fo.getRear());
		}
		return sb.append(']').toString();
	}

}
