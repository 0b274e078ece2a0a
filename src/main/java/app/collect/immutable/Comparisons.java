package app.collect.immutable;

public final class Comparisons {

	/**
	 * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0; equalFloats does
	 * the same.
	 */
	public static boolean equalDoubles(double a, double b) {
		return Double.compare(a, b) == 0;
	}

	public static boolean equalFloats(float a, float b) {
		return Float.compare(a, b) == 0;
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equalObjects(Object a, Object b) {
		return a == b || a != null && a.equals(b);
	}

	public static int compareInt(int left, int right) {
		return left < right ? -1 : left == right ? 0 : 1;
	}

	public static int compareLong(long left, long right) {
		return left < right ? -1 : left == right ? 0 : 1;
	}

	public static int compareFloat(float left, float right) {
		return Float.compare(left, right);
	}

	/**
	 * Compares both values as unsigned integers.
	 */
	public static int compareUnsignedInt(int left, int right) {
		return compareInt(left + Integer.MIN_VALUE, right + Integer.MIN_VALUE);
	}

	/**
	 * Compares both values as unsigned longs.
	 */
	public static int compareUnsignedLong(long left, long right) {
		return compareLong(left + Long.MIN_VALUE, right + Long.MIN_VALUE);
	}

	/**
	 * Null-safe array equality; elements are compared with {@link #equalFloats}.
	 */
	public static boolean equalFloatArrays(float[] left, float[] right) {
		if (left == null) return right == null;
		if (right == null || left.length != right.length) return false;
		if (left == right) return true;
		for (int i = 0; i < left.length; i++)
			if (!equalFloats(left[i], right[i]))
				return false;
		return true;
	}

	/**
	 * Compares the first {@code count} elements of both arrays; false if either array is shorter.
	 */
	public static boolean equalPrefix(Object[] left, Object[] right, int count) {
		if (left == null) return right == null;
		if (right == null || left.length < count || right.length < count) return false;
		// Identical arrays skip the loop only after the length check, so a too-short array still
		// gives false.
		if (left == right) return true;
		for (int i = 0; i < count; i++)
			if (!equalObjects(left[i], right[i]))
				return false;
		return true;
	}
}
