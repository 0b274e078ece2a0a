/*
 * Holds an immutable feedback type with front and rear offsets chosen by travel direction.
 * Factories reuse one shared zero-offset instance per known type, and reversed swaps the two
 * offsets.
 */
package app.layout.model2;

public final class FeedbackOffset {

	public static final FeedbackOffset OTHER = new FeedbackOffset(FeedbackType.OTHER, 0, 0);
	public static final FeedbackOffset OCCUPANCY = new FeedbackOffset(FeedbackType.OCCUPANCY, 0, 0);
	public static final FeedbackOffset REED = new FeedbackOffset(FeedbackType.REED, 0, 0);
	public static final FeedbackOffset LIGHT_BARRIER = new FeedbackOffset(FeedbackType.LIGHT_BARRIER, 0, 0);
	
	private final FeedbackType type;
	private final float front;
	private final float rear;
	
	private FeedbackOffset (FeedbackType type, float front, float rear) {
		this.type = type;
		this.front = front;
		this.rear = rear;
	}
	
	
	/**
	 * The four known types map to their shared constants; any other type gets a fresh zero-offset
	 * instance.
	 */
	public static final FeedbackOffset of (FeedbackType type) {
		switch (type) {
		case OCCUPANCY:
			return OCCUPANCY;
		case REED:
			return REED;
		case LIGHT_BARRIER:
			return LIGHT_BARRIER;
		case OTHER:
			return OTHER;
		default:
			return new FeedbackOffset(type, 0, 0);
		}
	}

	public static final FeedbackOffset of (FeedbackType type, float front, float rear) {
		// Both offsets zero routes to the single-argument factory, so of(REED, 0, 0) returns the
		// REED constant; any nonzero offset creates a new instance.
		return (front == 0) && (rear == 0) ? of(type) : new FeedbackOffset(type, front, rear);
	}
	
	public float select (Direction direction) {
		// Backward travel reads the rear offset, any other direction the front one.
		return direction.isBackward() ? rear : front;
	}
	
	public float getFront() {
		return front;
	}
	
	public float getRear() {
		return rear;
	}
	
	@Override
	public boolean equals (Object other) {
		if (this == other)
			return true;
		else if ((other == null) || (FeedbackOffset.class != other.getClass()))
			return false;
		else {
			FeedbackOffset e = (FeedbackOffset) other;
			return (type == e.type) && (front == e.front) && (rear == e.rear);
		}
	}
	
	public FeedbackType getType() {
		return type;
	}
	
	public FeedbackOffset reversed() {
		// Equal offsets return this instance; otherwise front 1.5 and rear 0.5 become front 0.5
		// and rear 1.5.
		return front == rear ? this : new FeedbackOffset(type, rear, front);
	}
	
	@Override
	public int hashCode () {
		return (31 * (31 + type.getValue()) + Float.floatToIntBits(front)) * 31 + Float.floatToIntBits(rear);
	}
	
	@Override
	public String toString () {
		return "Offset type= " + type + ", front=" + front + ", rear=" + rear;
	}
	
}
