package app.collect.immutable;

public final class ParseUtil {

	/**
	 * Wrap string input. See {@link #parseLong}.
	 */
	public static int parseInt(String text, int fallback) {
		if (text == null || text.isEmpty()) return fallback;
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Returns the fallback if the string is null, empty or not a valid number.
	 */
	public static long parseLong(String text, long fallback) {
		if (text == null || text.isEmpty()) return fallback;
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Wrap string input. See {@link #parseLong}.
	 */
	public static double parseDouble(String text, double fallback) {
		if (text == null) return fallback;
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Wrap string input. See {@link #parseLong}.
	 */
	public static float parseFloat(String text, float fallback) {
		if (text == null) return fallback;
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Wrap string input. See {@link #parseLong}.
	 */
	public static boolean parseBoolean(String text, boolean fallback) {
		return text == null || text.isEmpty() ? fallback : text.equals("true") || text.equals("yes");
	}

	/**
	 * Converts a {@link Number} or a numeric string; anything else yields the fallback.
	 */
	public static double toDouble(Object value, double fallback) {
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value instanceof String) return parseDouble((String) value, fallback);
		return fallback;
	}

	/**
	 * Converts a {@link Number} or a numeric string; anything else yields the fallback.
	 */
	public static float toFloat(Object value, float fallback) {
		if (value instanceof Number) return ((Number) value).floatValue();
		if (value instanceof String) return parseFloat((String) value, fallback);
		return fallback;
	}

	/**
	 * Converts a {@link Number} or a numeric string; anything else yields the fallback.
	 */
	public static int toInt(Object value, int fallback) {
		// Numbers are narrowed with intValue, so 3.9 becomes 3.
		if (value instanceof Number) return ((Number) value).intValue();
		if (value instanceof String) return parseInt((String) value, fallback);
		return fallback;
	}

	/**
	 * Parses as a long and keeps the low 32 bits, so "FFFFFFFF" gives -1. More than 16 digits
	 * overflows Long.parseLong and gives the fallback.
	 */
	public static int parseHexInt(String text, int fallback) {
		if (text == null || text.isEmpty()) return fallback;
		try {
			return (int) Long.parseLong(text, 16);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Parses the last (up to) 16 hexadecimal digits as an unsigned 64-bit value. Returns the fallback for null, empty or
	 * non-hexadecimal input.
	 */
	public static long parseHexLong(String text, long fallback) {
		int len = text != null ? text.length() : -1;
		if (len <= 0) return fallback;
		long value = 0;
		// Only the last 16 characters are read, so characters before them are neither parsed nor
		// checked.
		int i = Math.max(0, len - 16);

		for (; i < len; i++) {
			char c = text.charAt(i);
			// 0 to 9
			if (c >= '0' && c <= '9') {
				c  -= '0';
			} else {
				// A to F
				if (c < 'A' || c > 'F') {
					// a to f; any other character yields the fallback
					if (c < 'a' || c > 'f') return fallback;

					c -= 'a';
				} else {
					c -= 'A';
				}
				// Letter digits count from 10, so 'c' gives 12.
				c += 10;
			}
			// Sixteen 4-bit shifts fill exactly 64 bits, so "FFFFFFFFFFFFFFFF" gives -1.
			value = (value << 4) | c;
		}
		return value;
	}
}
