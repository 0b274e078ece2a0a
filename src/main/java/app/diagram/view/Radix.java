package app.diagram.view;

/**
 * Number formatting for short labels, such as a locomotive address in hexadecimal.
 */
final class Radix {

	private Radix() {
	}

	/**
	 * The value in the given radix, lower-case digits, with a leading minus for negative values.
	 */
	static String format(int value, int radix) {
		return Integer.toString(value, radix);
	}
}
