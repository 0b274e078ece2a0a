package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.CanadianAspect;
import app.layout.model2.RouteSegment;

/**
 * Abstract class for a signal control with a typed state.
 */

public abstract class TypedSignalHead extends SignalHeadBase {
	/**
	 * A state that is not a CanadianAspect, null included, is drawn as CanadianAspect.ALL.
	 */
	@Override
	public final void drawAspect( Graphics g, RouteSegment state ) {
		this.drawAspect( g, ( ( state instanceof CanadianAspect ) ? ( ( CanadianAspect ) state ) : CanadianAspect.ALL ) );
	}

	public abstract void drawAspect( Graphics g, CanadianAspect aspect );
}
