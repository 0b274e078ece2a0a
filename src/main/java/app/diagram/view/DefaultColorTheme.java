/*
 * Concrete theme that fills in the getters ColorTheme leaves open, each returning a static
 * constant. It also overrides the base font and rail stroke with larger versions.
 */
package app.diagram.view;

import app.draw.Color2;
import app.draw.Font;
import app.draw.Stroke;

/**
 * the default color theme used for layout devices and controls
 */
public final class DefaultColorTheme extends ColorTheme {
	private static final Color2 textGray=Color2.gray(240);
	private static final Color2 backgroundColor=Color2.GRAY;
	private static final Color2 shadowColor=Color2.gray(160);
	/**
	 * Plain gray at alpha 128, so the dimmed colour is half transparent.
	 */
	private static final Color2 shadowDarkColor=backgroundColor.withAlpha(128);
	private static final Color2 lineColor=Color2.DARK_GRAY;
	private static final Color2 tileFillColor=Color2.rgb(192, 192, 224);
	private static final Color2 gridColor=Color2.gray(0x5c);
	private static final Color2 selectedColor=Color2.WHITE;
	public static final Color2 highlightBlack=Color2.BLACK;
	/**
	 * Both null constants are returned as-is by getAreaFill and getGridFill, so those getters
	 * yield null rather than a colour.
	 */
	public static final Color2 noneColor=null;
	public static final Color2 accentColor=highlightBlack;
	public static final Color2 nullColor=null;
	
	/**
	 * Size 10 from the shared base font, replacing the size-9 font ColorTheme.getFont returns; the
	 * small and tiny fonts are unaffected.
	 */
	private static final Font captionFont=labelFont.withSize(10);
	/**
	 * The rail stroke getter returns the base thin stroke widened to 4.0.
	 */
	private static final Stroke wideStroke=thinStroke.withWidth(4.0);

	@Override
	public Color2 getBackground() {
		return backgroundColor;
	}
	@Override
	public Color2 getRailColor() {
		// accentColor is an alias of highlightBlack, so rails and the highlight are both black.
		return accentColor;
	}
	@Override
	public Color2 getInactiveColor() {
		return shadowColor;
	}
	@Override
	public Color2 getDimmedColor() {
		return shadowDarkColor;
	}

	@Override
	public Font getFont() {
		return captionFont;
	}

	@Override
	public Color2 getSelectionColor() {
		return selectedColor;
	}

	@Override
	public Color2 getForeground() {
		return textGray;
	}
	@Override
	public Color2 getHighlight() {
		return highlightBlack;
	}

	@Override
	public Color2 getTrackColor() {
		return lineColor;
	}
	@Override
	public Color2 getTableBackground() {
		return tileFillColor;
	}
	@Override
	public Stroke getRailStroke() {
		return wideStroke;
	}
	@Override
	public Color2 getGridFill() {
		return nullColor;
	}
	@Override
	public Color2 getAreaFill() {
		return noneColor;
	}
	@Override
	public Color2 getGridColor(){
		return gridColor;
	}
}
