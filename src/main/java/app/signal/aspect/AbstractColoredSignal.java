/*
 * Narrows a generic route segment to a GermanAspect before drawing, and holds the lamp colours
 * that German-aspect drawers, ShuntSignalDrawer included, read.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.GermanAspect;
import app.layout.model2.RouteSegment;

/**
 * Defines the lamp colours of signals showing {@link GermanAspect}s.
 *
 */
public abstract class AbstractColoredSignal extends SignalHead {

	public static final Color2 RED   = Color2.rgb(238,  51,  56);
	public static final Color2 GREEN = Color2.rgb(  0, 168,  90);
	public static final Color2 AMBER = Color2.rgb(255, 192,  96);
	public static final Color2 WHITE = Color2.rgb(240, 242, 239);

	@Override
	public final void drawAspect(Graphics g, RouteSegment s) {
		final GermanAspect signal;
		// Any segment that is not a GermanAspect is drawn as GermanAspect.ALL; this includes null,
		// since instanceof is false for null.
		if (s instanceof GermanAspect) {
			signal = (GermanAspect) s;
		} else {
			signal = GermanAspect.ALL;
		}
		drawAspect(g, signal);
	}

	public abstract void drawAspect(Graphics g, GermanAspect s);
	
}
