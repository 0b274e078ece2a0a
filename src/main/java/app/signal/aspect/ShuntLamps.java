package app.signal.aspect;

import app.draw.Color2;

/**
 * Lit lamp colours of the German shunting heads ({@link ShuntSignal2}): Sh1 lamps are white,
 * brighter than the unlit {@link AbstractColoredSignal#WHITE}; Hp0 lamps are red.
 */
final class ShuntLamps {
	static final Color2 SH1_COLOR = Color2.WHITE;
	static final Color2 HP0_COLOR = AbstractColoredSignal.RED;

	private ShuntLamps() {
	}
}
