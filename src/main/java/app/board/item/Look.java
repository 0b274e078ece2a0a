/*
 * Selectable board looks, each bound to a style set and to a label translated from a key such as
 * "switchboard.look.dark".
 */
package app.board.item;

import app.collect.immutable.Messages;
import app.diagram.view.DefaultColorTheme;
import app.diagram.view.DefaultTheme;
import app.diagram.view.Palette;
import app.diagram.view.StyleSet;

public enum Look {

	CLASSIC(new DefaultTheme()),
	CONTRAST(new DefaultColorTheme()),
	DARK(new Palette());

	private final String label;
	private final StyleSet lookStyle;

	private Look(StyleSet style) {
		label = Messages.translate("switchboard.look" + "." + name().toLowerCase());
		lookStyle = style;
	}

	public static Look getDefault() {
		// Callers asking for the default get the look styled by Palette.
		return DARK;
	}

	public StyleSet getStyle() {
		return lookStyle;
	}

	@Override
	public String toString() {
		return label;
	}

}
