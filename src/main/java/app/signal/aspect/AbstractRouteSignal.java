/*
 * Narrows a route segment to a FrenchAspect and keeps the palette, housing colour and outline
 * stroke shared by French-aspect drawers. ShortSignalDrawer takes BLANK, PURPLE and UNLIT from
 * here.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.draw.Stroke;
import app.layout.model2.FrenchAspect;
import app.layout.model2.RouteSegment;

/**
 * Defines the lamp colours of signals showing {@link FrenchAspect}s.
 *
 */
public abstract class AbstractRouteSignal extends SignalHead {

	public static final Color2 PURPLE = Color2.rgb(234,  51, 247);
	public static final Color2 RED    = Color2.rgb(209,  32,  43);
	public static final Color2 LIME   = Color2.rgb(117, 251,  76);
	public static final Color2 YELLOW = Color2.rgb(255, 255,  84);
	public static final Color2 BLANK  = Color2.WHITE;
	
	/**
	 * This is the same object as BLANK, so it is Color2.WHITE; ShortSignalDrawer strokes its
	 * housing outline in it.
	 */
	protected static final Color2 UNLIT = BLANK;
	/** Lamp colours by aspect: S and C red, A and J yellow, VL green, CV purple. */
	public static final Color2 S_COLOR = RED;
	public static final Color2 A_COLOR = YELLOW;
	public static final Color2 J_COLOR = YELLOW;
	public static final Color2 VL_COLOR = LIME;
	public static final Color2 CV_COLOR = PURPLE;
	public static final Color2 HOUSING_COLOR = SignalHead.colorBlack;
	protected static final Stroke STROKE = Stroke.solid(0.4);
	
	@Override
	public final void drawAspect(Graphics g, RouteSegment s) {
		final FrenchAspect signal;
		// A null segment, or any segment that is not a FrenchAspect, falls back to
		// FrenchAspect.ALL. The method is final, so subclasses implement only the typed overload.
		if (s instanceof FrenchAspect) {
			signal = (FrenchAspect) s;
		} else {
			signal = FrenchAspect.ALL;
		}
		drawAspect(g, signal);
	}

	public abstract void drawAspect(Graphics g, FrenchAspect s);
	
}
