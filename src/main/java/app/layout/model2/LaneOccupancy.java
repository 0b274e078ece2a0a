package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Collection;

/**
 * Immutable count of sensors per feedback type for one lane; counts is indexed by FeedbackType
 * value.
 */
public final class LaneOccupancy {
	private final int count;
	private final int[] counts;

	/**
	 * Creates new instance.
	 *
	 * @param count number of types present.
	 * @param counts count for each type.
	 */
	private LaneOccupancy(int count, int[] counts) {
		this.count=count;
		this.counts=counts;
	}

	/**
	 * Creates a new instance from sensors.
	 *
	 * @param items list of sensors.
	 */
	public static final LaneOccupancy fromSensors(Collection<Signal3> items) {
		// Array covers type values 0 up to FeedbackType.VALUE, so countOf only works for types
		// whose value is at most that.
		int size=FeedbackType.VALUE.getValue()+1;
		int[] count=new int[size];
		for (Signal3 item:items) {
			int value=item.getStatus().getValue();
			// ignore values above the known types
			if (value<size) {
				count[value]++;
			}
		}
		// Counts how many types occur, e.g. two occupancy sensors and one reed sensor give 2.
		int c=0;
		for (int i=0;i<size;i++) {
			if (count[i]>0) {
				c++;
			}
		}
		return new LaneOccupancy(c,count);
	}

	/**
	 * Returns number of items of given type.
	 *
	 * @param type item type.
	 *
	 * @return count.
	 */
	private int countOf(FeedbackType type) {
		return counts[type.getValue()];
	}

	/**
	 * Checks whether lane contains one or more items of given type.
	 *
	 * @param type item type.
	 *
	 * @return {@code true} if type is in list.
	 */
	public boolean has(FeedbackType type) {
		return countOf(type)>0;
	}

	/**
	 * Gets feedback summary.
	 *
	 * @return offsets used.
	 */
	public FeedbackOffsets summary() {
		// Checks run in the fixed order occupancy, reed, light barrier; all three together
		// collapse to ZERO_ONLY, and occupancy plus light barrier without reed yields occupancy
		// alone.
		if (has(FeedbackType.OCCUPANCY)) {
			if (has(FeedbackType.REED)) {
				if (has(FeedbackType.LIGHT_BARRIER)) {
					return FeedbackOffsets.ZERO_ONLY;
				}
				return FeedbackOffsets.ofList(ImmutableList.of2(FeedbackOffset.OCCUPANCY,FeedbackOffset.REED));
			}
			return FeedbackOffsets.of(FeedbackOffset.OCCUPANCY);
		}
		if (has(FeedbackType.REED)) {
			if (has(FeedbackType.LIGHT_BARRIER)) {
				return FeedbackOffsets.ofList(ImmutableList.of2(FeedbackOffset.REED,FeedbackOffset.LIGHT_BARRIER));
			}
			return FeedbackOffsets.of(FeedbackOffset.REED);
		}
		if (has(FeedbackType.LIGHT_BARRIER)) {
			return FeedbackOffsets.of(FeedbackOffset.LIGHT_BARRIER);
		}
		return FeedbackOffsets.EMPTY;
	}

	/**
	 * Gets feedback at given position.
	 *
	 * @param front front offset.
	 * @param rear rear offset.
	 *
	 * @return offsets used.
	 */
	public FeedbackOffsets forPosition(float front, float rear) {
		// Zero front and rear means no position, so the position-free summary is used instead.
		if (front==0f && rear==0f) {
			return summary();
		}
		if (has(FeedbackType.OCCUPANCY)) {
			FeedbackOffset a=FeedbackOffset.of(FeedbackType.OCCUPANCY,front,rear);
			if (has(FeedbackType.REED)) {
				FeedbackOffset b=FeedbackOffset.of(FeedbackType.REED,front,rear);
				if (has(FeedbackType.LIGHT_BARRIER)) {
					return FeedbackOffsets.ofList(ImmutableList.of3(a,b,FeedbackOffset.of(FeedbackType.LIGHT_BARRIER,front,rear)));
				}
				return FeedbackOffsets.ofList(ImmutableList.of2(a,b));
			}
			return FeedbackOffsets.of(a);
		}
		if (has(FeedbackType.REED)) {
			FeedbackOffset a=FeedbackOffset.of(FeedbackType.REED,front,rear);
			if (has(FeedbackType.LIGHT_BARRIER)) {
				return FeedbackOffsets.ofList(ImmutableList.of2(a,FeedbackOffset.of(FeedbackType.LIGHT_BARRIER,front,rear)));
			}
			return FeedbackOffsets.of(a);
		}
		if (has(FeedbackType.LIGHT_BARRIER)) {
			return FeedbackOffsets.of(FeedbackOffset.of(FeedbackType.LIGHT_BARRIER,front,rear));
		}
		// A lane with no known sensor still yields one offset of type OTHER, unlike summary, which
		// returns EMPTY.
		return FeedbackOffsets.of(FeedbackOffset.of(FeedbackType.OTHER,front,rear));
	}

}
