/*
 * Maps each light colour to a default colour and a translated label, and derives dimmer shades
 * from a brightness level.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.draw.Color2;

public enum LightColor {

	RED(Color2.RED) {
		@Override
		public Color2 shade(int level) {
			return Color2.red(level);
		}
	},

	GREEN(Color2.GREEN) {
		@Override
		public Color2 shade(int level) {
			return Color2.green(level);
		}
	},

	BLUE(Color2.BLUE) {
		@Override
		public Color2 shade(int level) {
			return Color2.blue(level);
		}
	},

	WHITE(Color2.WHITE) {
		@Override
		public Color2 shade(int level) {
			return Color2.gray(level);
		}
	},

	YELLOW(Color2.YELLOW) {
		@Override
		public Color2 shade(int level) {
			return Color2.rgb(level, level, 0);
		}
	};

	private final Color2 color;
	private final String label;

	private LightColor(Color2 defaultColor) {
		this.color = defaultColor;
		// The label key is built from the lower-cased constant name, for example light.color.red.
		label = Messages.translate("light.color." + name().toLowerCase());
	}

	public final Color2 getDefaultColor() {
		return color;
	}

	public final Color2 forLevel(int level) {
		// Levels of 255 and above give the stored default colour, and lower levels go to the
		// constant's shade; for example, YELLOW at level 128 gives rgb(128, 128, 0).
		return level >= 255 ? color : shade(level);
	}

	@Override
	public final String toString() {
		return label;
	}
	
	protected abstract Color2 shade(int level);
	
}
