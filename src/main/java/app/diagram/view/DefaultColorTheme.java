package app.diagram.view;

import app.draw.Color2;
import app.draw.Font;
import app.draw.Stroke;

/**
 * the default color theme used for layout devices and controls
 */
public final class DefaultColorTheme extends ColorTheme {
	/**
	 * Light gray text for drawing over the gray background.
	 */
	private static final Color2 textGray=Color2.gray(240);
	private static final Color2 backgroundColor=Color2.GRAY;
	private static final Color2 shadowColor=Color2.gray(160);
	/**
	 * Background gray at alpha 128.
	 */
	private static final Color2 shadowDarkColor=backgroundColor.withAlpha(128);
	private static final Color2 lineColor=Color2.DARK_GRAY;
	private static final Color2 tileFillColor=Color2.rgb(192, 192, 224);
	private static final Color2 gridColor=Color2.gray(0x5c);
	private static final Color2 selectedColor=Color2.WHITE;
	public static final Color2 highlightBlack=Color2.BLACK;
	/**
	 * noneColor and nullColor are null, so callers of their getters must handle a null colour.
	 */
	public static final Color2 noneColor=null;
	public static final Color2 accentColor=highlightBlack;
	public static final Color2 nullColor=null;
	
	/**
	 * Label font is replaced at size 10, but small and tiny fonts still derive from the base label
	 * font.
	 */
	private static final Font captionFont=labelFont.withSize(10);
	/**
	 * The thin stroke getter returns the base thin stroke widened to 4.0.
	 */
	private static final Stroke wideStroke=thinStroke.withWidth(4.0);

	@Override
	public Color2 getBackground() {
		return backgroundColor;
	}
	@Override
	public Color2 getAccent() {
		return accentColor;
	}
	@Override
	public Color2 getShadow() {
		return shadowColor;
	}
	@Override
	public Color2 getShadowDark() {
		return shadowDarkColor;
	}

	@Override
	public Font getLabelFont() {
		return captionFont;
	}

	@Override
	public Color2 getSelected() {
		return selectedColor;
	}

	@Override
	public Color2 getText() {
		return textGray;
	}
	@Override
	public Color2 getHighlight() {
		return highlightBlack;
	}

	@Override
	public Color2 getLine() {
		return lineColor;
	}
	@Override
	public Color2 getTileFill() {
		return tileFillColor;
	}
	@Override
	public Stroke getThinStroke() {
		return wideStroke;
	}
	@Override
	public Color2 getNullColor() {
		return nullColor;
	}
	@Override
	public Color2 getNoneColor() {
		return noneColor;
	}
	@Override
	public Color2 getGrid(){
		return gridColor;
	}
}
