/*
 * Holds an offset and a delay, exposed only through getters; DEFAULT uses 0 and 1000.
 */
package app.brivomex.ib;

public final class SlotInterval {
	public static SlotInterval DEFAULT = new SlotInterval(0, 1000);

	private int start, end;

	private SlotInterval(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getOffset() {
		return start;
	}

	public int getDelay() {
		return end;
	}

}
