package app.cache;

/**
 * A loader source might accept a size limit in order to load images
 * with maximum dimensions.
 */
public final class SizeLimit implements Comparable<SizeLimit> {

	/** Instance representing no size limits. */
	public static SizeLimit NO_LIMIT = new SizeLimit(Integer.MAX_VALUE, Integer.MAX_VALUE);

	private final int width;
	private final int height;

	private SizeLimit(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Both dimensions at Integer.MAX_VALUE return the shared NO_LIMIT, so isUnlimited can test by
	 * identity.
	 */
	public static SizeLimit of(int width, int height) {
		if (width == Integer.MAX_VALUE && height == Integer.MAX_VALUE) {
			return NO_LIMIT;
		}
		return new SizeLimit(width, height);
	}

	/**
	 * Unbounded dimensions print as "none", e.g. "Limit width=none, height=600".
	 */
	private static String formatDimension(int n) {
		return n == Integer.MAX_VALUE ? "none" : Integer.toString(n);
	}

	/**
	 * Returns true if this instance has no size limitation.
	 */
	public boolean isUnlimited() {
		return this == NO_LIMIT;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o != null && SizeLimit.class == o.getClass() && sameSize((SizeLimit) o);
	}

	@Override
	public int hashCode() {
		// Equal sizes give equal hashes, which keeps this consistent with equals.
		return width ^ height;
	}

	@Override
	public int compareTo(SizeLimit other) {
		if (this != other && !sameSize(other)) {
			if (isUnlimited()) return 1;
			if (other.isUnlimited()) return -1;
			// Limits are ordered by area: 4x5 (20) ranks below 3x8 (24), and 2x10 ties with 4x5.
			int a = width * height;
			int b = other.width * other.height;
			return a == b ? 0 : a < b ? -1 : 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Limit width=" + formatDimension(width) + ", height=" + formatDimension(height);
	}

	public boolean sameSize(SizeLimit other) {
		return width == other.width && height == other.height;
	}
}
