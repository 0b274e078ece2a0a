package app.pathing;

import app.collect.immutable.Messages;

/**
 * Specifies how a route is chosen when multiple routing options are available.
 */
public enum SelectionMode {
	/** Routing selection follows the declaration order. */
	ORDER,
	/** Routing selection is random. */
	RANDOM,
	/** Routing selection goes by length. */
	LENGTH,
	/** Routing selection goes by direction. */
	DIRECTION,
	/** Routing selection goes by path. */
	PATH,
	/** Routing selection takes the first option. */
	FIRST;
	
	private final String label;
	
	private SelectionMode() {
		// The key is the lower-cased name, e.g. RANDOM gives "route.selection.random".
		this.label = Messages.translate("route.selection." + name().toLowerCase());
	}
	
	public boolean isRandom() {
		return this == SelectionMode.RANDOM;
	}
	
	public boolean isLength() {
		return this == SelectionMode.LENGTH;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
