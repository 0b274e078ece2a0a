/*
 * Enum of route element kinds, each holding translated display text that toString returns.
 */
package app.pathing;

import app.collect.immutable.Messages;

public enum ElementType {
	BLOCK("block"), BLOCKS("blocks"), STATION("station");

	private final String text;

	private ElementType(String text) {
		this.text = Messages.translate("route.element.type." + text);
	}

	@Override
	public String toString() {
		return text;
	}
}
