/*
 * Lookups for the colours, strokes and fonts that controls draw with. Most are fixed slots with no
 * arguments; getAccessoryColor, getBoosterColor, getStateColor and getTextColorFor choose a colour
 * from the value they are given.
 */
package app.diagram.view;

import app.draw.Color2;
import app.draw.Font;
import app.draw.Stroke;
import app.layout.model2.BoosterState;
import app.layout.model2.TimedValue;

/**
 * Colour, stroke and font palette returned by ControlVisitor.getStyles. TrackControl takes the
 * foreground and inactive colours and the label font from it for locomotive names.
 */
public interface StyleSet {

	Color2 getAccessoryColor(TimedValue level);

	/**
	 * Takes a colour and returns another; it is the one lookup here that is keyed by a colour.
	 */
	Color2 getTextColorFor(Color2 color);

	Color2 getGridColor();

	Stroke getSelectionStroke();

	Color2 getTableBackground();

	Color2 getAreaBorder();

	Color2 getBackground();

	Color2 getTrackColor();

	Color2 getWarning();

	Color2 getEditColor();

	Color2 getSelectionColor();

	Color2 getHighlight();

	/**
	 * Keyed by the same BoosterState type that drawBooster and drawTrainInfo receive.
	 */
	Color2 getBoosterColor(BoosterState status);

	/**
	 * Takes a boxed Boolean, so null is a legal argument besides true and false.
	 */
	Color2 getStateColor(Boolean flag);

	Color2 getDimmedColor();

	Stroke getLineStroke();

	Stroke getSecondaryStroke();

	Color2 getDefaultColor();

	Stroke getWideStroke();

	Color2 getForeground();

	Color2 getGridFill();

	Color2 getAreaFill();

	Color2 getInactiveColor();

	Color2 getTargetColor();

	Stroke getRailStroke();

	Color2 getEditAlternateColor();

	Color2 getShuntColor();

	Stroke getTrackStroke();

	Color2 getRouteColor();

	Color2 getStopFill();

	Color2 getProgress();

	Color2 getUnknownColor();

	Color2 getDecalFill();

	Color2 getLockedColor();

	Color2 getRailColor();

	Color2 getDecalColor();

	Color2 getReservedColor();

	Color2 getStopBorder();

	Color2 getLabelFill();

	Font getLabelFont();

	Font getSmallFont();

	Font getFont();

	Color2 getEditSelectedColor();
}
