/*
 * Narrows a route segment to a SignalAspect2 and supplies the red, amber and green lamp colours
 * that SpeedSignalDrawer paints with.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.RouteSegment;
import app.layout.model2.SignalAspect2;

/**
 * Defines the lamp colours of signals showing {@link SignalAspect2}s.
 *
 */
public abstract class AbstractSpeedSignal extends SignalHead {

	public static final Color2 RED   = Color2.rgb(209,  32,  43);
	public static final Color2 AMBER = Color2.rgb(240, 192,  64);
	public static final Color2 GREEN = Color2.rgb(  0, 154,  71);
	public static final Color2 BLANK = Color2.WHITE;
	
	@Override
	public final void drawAspect(Graphics g, RouteSegment s) {
		final SignalAspect2 signal;
		// A null or foreign segment is drawn as SignalAspect2.ALL; because this method is final,
		// subclasses cannot bypass the dispatch.
		if (s instanceof SignalAspect2) {
			signal = (SignalAspect2) s;
		} else {
			signal = SignalAspect2.ALL;
		}
		drawAspect(g, signal);
	}
	
	public abstract void drawAspect(Graphics g, SignalAspect2 s);
	
}
