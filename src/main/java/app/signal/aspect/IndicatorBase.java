/*
 * Narrows a RouteSegment to UsAspect for the abstract overload; any other type, or null, is drawn
 * as UsAspect.ALL.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.RouteSegment;
import app.layout.model2.UsAspect;

public abstract class IndicatorBase extends SignalHeadBase {
	public abstract void drawAspect(Graphics gfx, UsAspect aspect);

	@Override
	public final void drawAspect(Graphics gfx, RouteSegment aspect) {
		var au = aspect instanceof UsAspect ? (UsAspect) aspect : UsAspect.ALL;
		drawAspect(gfx, au);
	}
}
