package driver.v4;

/**
 * The feedback bits.
 */
public final class FeedbackSet {
	/** The set of empty modules. */
	public static FeedbackSet EMPTY = new FeedbackSet(0, 0);
	
	/** The packed bits of all feedback modules. */
	private final int bits;
	/** The number of feedback modules. */
	private final int count;

	/**
	 * Creates a new instance with the given (packed) modules bits.
	 * @param vector the vector of feedback modules
	 * @param count the number of feedback modules (counting from the right)
	 */
	private FeedbackSet(int vector, int count) {
		super();
		this.bits = vector;
		this.count = count;
	}

	/**
	 * Packs one byte per value, the first into the lowest byte, e.g. pack(2, 1) gives 0x0102 with
	 * count 2; only four values fit in an int, and an all-zero result gives EMPTY with count 0.
	 */
	public static FeedbackSet pack(int... fb) {
		int bits = 0;
		int shift = 0;
		for (int value : fb) {
			bits |= (value & 0xFF) << shift;
			shift += 8;
		}
		if (bits == 0)
			return EMPTY;
		return new FeedbackSet(bits, fb.length);
	}

	/**
	 * Zero bits give EMPTY whatever the module count.
	 */
	public static FeedbackSet of(final int bits, final int modules) {
		if (bits == 0)
			return EMPTY;
		return new FeedbackSet(bits, modules);
	}
	
	public boolean sameAs(FeedbackSet other) {
		return this.bits == other.bits && this.count == other.count;
	}
	
	/**
	 * Returns the the bits of the feedback modules (8 bits per module).
	 * @return the bits of all feedback modules
	 */
	public final int getBits() {
		return bits;
	}
	
	/**
	 * Returns the bit vector of a feedback module.
	 * @param index the feedback module index
	 * @return the bit vector of the module
	 */
	public int getFeedback(int index) {
		// index << 3 selects the byte, e.g. index 1 shifts by 8 bits.
		return (bits >>> (index << 3)) & 0xFF;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		return obj != null && getClass() == obj.getClass() 
				? sameAs((FeedbackSet) obj)
				: false;
	}

	/**
	 * Returns the number of feedback modules.
	 * @return the number of feedback modules
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Returns the total number of feedback modules.
	 * @return the total number of feedback modules
	 */
	public int getTotal() {
		// Sums the per-bus module counts, e.g. bits 0x0102 with count 2 give 3.
		int n = 0;
		int t = bits;
		for(int i = 0; i < count; i++) {		
			n += t & 0xFF;
			t = t >> 8;
		}
		return n;
	}

	public boolean isEmpty() {
		return this.bits == 0;
	}
	
	@Override
	public int hashCode() {
		// Matches equals, as equal sets have equal bits.
		return bits;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Feedback count: ");
		for(int i=0; i<count; i++) {
			if (i>0)
				sb.append(", ");
			sb.append('(');
			sb.append(i+1);
			sb.append(")=");
			sb.append(getFeedback(i));
		}
		return sb.toString();
	}
	
}
