/*
 * Supplies the fixed colours, strokes and fonts that the StyleSet getters return, all held in
 * static constants shared by every instance. The state-dependent getters pick among these
 * constants with a switch or null checks. Getters marked final fix their value for every subclass.
 * The others can be overridden, and getBoosterColor routes two of its cases through
 * getDefaultColor and getInactiveColor, so a subclass such as DefaultColorTheme can swap values
 * without touching that switch.
 */
package app.diagram.view;

import app.draw.Color2;
import app.draw.Font;
import app.draw.Stroke;
import app.layout.model2.BoosterState;
import app.layout.model2.TimedValue;

/**
 * base color theme used for layout devices and controls
 */
public abstract class ColorTheme implements StyleSet {
	private static final Color2 bodyColor = Color2.LIGHT_GRAY;
	private static final Color2 textColor = Color2.BLACK;
	private static final Color2 highlightColor=Color2.rgb(192, 224, 255); // blue-white
	
	private static final Color2 orangeColor = Color2.rgb(224, 160, 64);
	private static final Color2 tealColor = Color2.rgb(0, 128, 128);
	private static final Color2 redColor = Color2.rgb(192, 64, 64);

	private static final Color2 purpleColor=Color2.rgb(0xa0, 0x60, 0x80); // purple
	private static final Color2 amberColor=Color2.rgb(0xe0, 0x80, 0x20); // amber
	private static final Color2 brownColor=Color2.rgb(0xA0, 0x70, 0x40); // brown
	private static final Color2 blueColor=Color2.rgb(0x60, 0x60, 0xc0); // twilight blue

	private static final Color2 defaultColor = Color2.RED;
	private static final Color2 lightColor = Color2.rgb(0xff, 0xe0, 0x80); // light cream
	
	protected static final Stroke thinStroke=Stroke.solid(3.0);
	private static final Stroke thickStroke=Stroke.solid(8.0);
	private static final Stroke hairlineStroke=Stroke.dotted(1.0);
	/**
	 * The solid and dashed strokes share width, caps and joins and differ only in line style, so
	 * getLineStroke and getSecondaryStroke draw at the same weight.
	 */
	private static final Stroke solidStroke=Stroke.create(2.5, Stroke.LineStyle.SOLID, Stroke.Cap.ROUND, Stroke.Join.ROUND);
	private static final Stroke dashedStroke=Stroke.create(2.5, Stroke.LineStyle.DASHED, Stroke.Cap.ROUND, Stroke.Join.ROUND);
	
	private static final Color2 dimRed=Color2.red(0x40);
	private static final Color2 midRed=Color2.red(0xa0);
	private static final Color2 alarmRed=Color2.RED;
	
	private static final Color2 blueStandard=Color2.BLUE;
	private static final Color2 blueBright=Color2.rgb(0x00, 0x80, 0xff);
	private static final Color2 cyanColor=Color2.CYAN;
	
	private static final Color2 whiteColor=Color2.WHITE;
	
	private static final Color2 darkRed=Color2.rgb(0x88, 0x18, 0x18);
	private static final Color2 alarmColor=Color2.rgb(0xc0, 0x48, 0x38);
	
	private static final Color2 paleColor=Color2.rgb(0xb4, 0xc8, 0xc8);
	private static final Color2 grayColor=Color2.GRAY;
	private static final Stroke boldStroke=Stroke.solid(15.0);
	private static final Color2 greenDim=Color2.green(0x60);

	private static final Color2 slateColor=Color2.rgb(0x60, 0x70, 0x70);
	private static final Color2 grayMid=Color2.gray(0xd0);
	private static final Color2 textFallback=textColor;
	private static final Color2 grayDark=Color2.gray(0x70);
	
	/**
	 * Small and tiny fonts derive from this base font, not from getFont, so overriding that
	 * getter leaves them at sizes 7 and 4.
	 */
	protected static final Font labelFont=Font.create("Arial", 9);
	private static final Font smallFont=labelFont.withSize(7);
	private static final Font tinyFont=labelFont.withSize(4);
	
	@Override
	public final Color2 getWarning() {
		return alarmColor;
	}
	/**
	 * ALARM and unlisted states go through overridable getters, so a subclass changes them through
	 * getDefaultColor and getInactiveColor.
	 */
	@Override
	public Color2 getBoosterColor(BoosterState state){
		final Color2 col;
		// ON and OFF map to two fixed greens here, so only the ALARM and fall-through cases follow
		// overrides; a null state makes the switch throw NullPointerException.
		switch(state) {
			case ON:
				col=Color2.GREEN_192;
				break;
			case OFF:
				col=greenDim;
				break;
			case ALARM:
				col=getDefaultColor();
				break;
			default:
				// getInactiveColor is not defined in this class, so a concrete subclass must
				// supply it.
				col=getInactiveColor();
		}
		return col;
	}
	@Override
	public Color2 getReservedColor() {
		return amberColor;
	}
	@Override
	public Color2 getShuntColor() {
		return purpleColor;
	}
	@Override
	public Font getFont() {
		return labelFont;
	}
	@Override
	public final Color2 getUnknownColor() {
		return grayColor;
	}
	@Override
	public Color2 getLockedColor() {
		return redColor;
	}
	@Override
	public Stroke getTrackStroke(){
		return thickStroke;
	}
	@Override
	public Stroke getSelectionStroke() {
		return hairlineStroke;
	}
	@Override
	public Color2 getStateColor(Boolean lock) {
		final Color2 col;
		// Tri-state input: null gives the bright blue, true gives cyan and false gives the
		// standard blue.
		if(lock==null)
			col=blueBright;
		else if(lock.booleanValue())
			col=cyanColor;
		else
			col=blueStandard;
		
		return col;
	}
	@Override
	public Color2 getProgress() {
		return lightColor;
	}
	@Override
	public Stroke getRailStroke() {
		return thinStroke;
	}
	@Override
	public Color2 getAreaBorder() {
		return textColor;
	}
	
	@Override
	public Color2 getAccessoryColor(TimedValue lock) {
		final Color2 col;
		// Null gives the middle red, a non-zero value gives full alarm red and a zero value gives
		// the dim red.
		if(lock==null)
			col=midRed;
		else if(lock.isNonZero())
			col=alarmRed;
		else
			col=dimRed;

		return col;
	}
	@Override
	public final Color2 getEditAlternateColor() {
		return paleColor;
	}
	@Override
	public Stroke getLineStroke() {
		return solidStroke;
	}
	@Override
	public Color2 getTextColorFor(Color2 col) {
		// Picks a contrasting text colour, for example lightness 100 gives the light gray 224 and
		// lightness 127 or more gives black.
		return (col.getLightness()<127)?Color2.GRAY_224:Color2.BLACK;
	}

	@Override
	public Color2 getEditColor() {
		return slateColor;
	}
	@Override
	public Color2 getDefaultColor() {
		return defaultColor;
	}
	@Override
	public final Color2 getDecalColor() {
		return darkRed;
	}
	@Override
	public Stroke getSecondaryStroke() {
		return dashedStroke;
	}
	@Override
	public Color2 getRouteColor() {
		return tealColor;
	}
	@Override
	public Color2 getStopFill() {
		return orangeColor;
	}
	@Override
	public Color2 getLabelFill() {
		return whiteColor;
	}
	@Override
	public final Font getSmallFont() {
		return smallFont;
	}
	
	@Override
	public Color2 getEditSelectedColor() {
		return highlightColor;
	}
	@Override
	public Color2 getDecalFill() {
		return grayMid;
	}
	@Override
	public final Stroke getWideStroke() {
		return boldStroke;
	}
	@Override
	public final Font getLabelFont() {
		// Final and backed by the size-4 tiny font rather than labelFont itself, so the label font
		// stays fixed even when getFont is overridden.
		return tinyFont;
	}

	@Override
	public Color2 getStopBorder() {
		return brownColor;
	}
	@Override
	public Color2 getTargetColor() {
		return blueColor;
	}
	
}
