/*
 * Mutable int counter, zero by default; increment returns the same counter so calls can chain.
 */
package app.collect.immutable;

public final class Counter {

	private int value;

	public Counter() {
		this(0);
	}

	public Counter(int start) {
		value = start;
	}

	public Counter increment() {
		value++;
		return this;
	}

	public boolean hasValue(int x) {
		return value == x;
	}
}
