package app.diagram.view;

/**
 * PaintOrder.
 */
public enum DrawOrder {

	/**
	 * SELECTION.
	 */
	SELECTION(-10),
	/**
	 * PLATFORM.
	 */
	PLATFORM(-8),
	/**
	 * IMAGE.
	 */
	IMAGE(-6),
	/**
	 * BUILDING.
	 */
	BUILDING(-5),
	/**
	 * BOOSTER.
	 */
	BOOSTER(-4),
	/**
	 * TABLE.
	 */
	TABLE(-3),
	/**
	 * CROSSING.
	 */
	CROSSING(-2),
	/**
	 * NORMAL.
	 */
	NORMAL(0),
	/**
	 * CLOCK.
	 */
	CLOCK(2),
	/**
	 * TEXT.
	 */
	TEXT(3),
	/**
	 * INFO.
	 */
	INFO(5),
	/**
	 * SIGNAL.
	 */
	SIGNAL(7),
	/**
	 * COMBI_SIGNAL.
	 */
	COMBI_SIGNAL(8),
	/**
	 * WIDE_INFO.
	 */
	WIDE_INFO(10),
	;

	/**
	 * DrawOrder.
	 * @param min int
	 */
	private DrawOrder(int min) {
		// Comparisons use this priority, not the ordinal. The gaps leave room between layers.
		this.priority = min;
	}

	public boolean isBelow(DrawOrder that) {
		int other = that.priority;
		return this.priority < other;
	}

	public boolean isAtLeast(DrawOrder that) {
		int other = that.priority;
		return this.priority >= other;
	}

	public boolean isAbove(DrawOrder that) {
		int other = that.priority;
		return this.priority > other;
	}

	public boolean isAtMost(DrawOrder that) {
		int other = that.priority;
		return this.priority <= other;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * True from NORMAL upward; false for every layer below it.
	 */
	public boolean isNonNegative() {
		return this.priority >= 0;
	}

	/**
	 * Is this the normal layer or a layer with priority above 4?
	 * @return boolean
	 */
	public boolean isFloating() {
		// True for NORMAL, INFO, SIGNAL, COMBI_SIGNAL and WIDE_INFO, but not for CLOCK or TEXT.
		int p = priority;
		return p == 0 || p > 4;
	}
	
	/**
	 * priority.
	 */
	private final int priority;
}
