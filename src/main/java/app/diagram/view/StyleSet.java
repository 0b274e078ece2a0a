package app.diagram.view;

import app.draw.Color2;
import app.draw.Font;
import app.draw.Stroke;
import app.layout.model2.BoosterState;
import app.layout.model2.TimedValue;

/**
 * Colour, stroke and font palette returned by ControlVisitor.getStyles. TrackControl takes the
 * primary and success colours and the label font from it for locomotive names.
 */
public interface StyleSet {

	Color2 colorOf(TimedValue level);

	Color2 tint(Color2 color);

	Color2 getGridColor();

	Stroke getMarkerStroke();

	Color2 getFillColor();

	Color2 getBorderColor();

	Color2 getBackgroundColor();

	Color2 getLineColor();

	Color2 getWarningColor();

	Color2 getSuccessColor();

	Color2 getSelectedColor();

	Color2 getHighlightedColor();

	Color2 getBoosterColor(BoosterState status);

	/**
	 * The parameter is a Boolean object rather than a primitive, so null can be passed as a third
	 * state.
	 */
	Color2 getFlaggedColor(Boolean flag);

	Color2 getDimColor();

	Stroke getSolidStroke();

	Stroke getDashedStroke();

	Color2 getDefaultColor();

	Stroke getBoldStroke();

	Color2 getTextColor();

	Color2 getNullColor();

	Color2 getNoneColor();

	Color2 getShadowColor();

	Color2 getInfoColor();

	Stroke getThinStroke();

	Color2 getPrimaryColor();

	Color2 getPurpleColor();

	Stroke getThickStroke();

	Color2 getTealColor();

	Color2 getOrangeColor();

	Color2 getLightColor();

	Color2 getNeutralColor();

	Color2 getMutedColor();

	Color2 getRedColor();

	Color2 getAccentColor();

	Color2 getStrongColor();

	Color2 getAlternateColor();

	Color2 getBrownColor();

	Color2 getFaintColor();

	Font getTitleFont();

	Font getLabelFont();

	Font getFont();

	Color2 getHighlightColor();
}
