/*
 * Zoom modes with a stored integer value and a translated label, mapped back from values through
 * an EnumValueMap.
 */
package app.board.item;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.layout.model2.ValueEnum;

public enum ZoomMode implements ValueEnum<ZoomMode> {
	GRID(0, "switchboard.grid.default"),
	FIT(1, "switchboard.zoom.fit.default");
	private static final EnumValueMap<ZoomMode> VALUE_MAP = EnumValueMap.of(ZoomMode.values());
	private final int value;
	private final String label;
	private ZoomMode(int value, String key) {
		this.value = value;
		label = Messages.translate(key);
	}
	@Override public int getValue() {
		return value;
	}
	@Override public ZoomMode fromValue(int value) {
		// Any value not in the map, such as 5, falls back to GRID.
		return VALUE_MAP.getOr(value, GRID);
	}
	@Override public String toString() {
		return label;
	}
}
