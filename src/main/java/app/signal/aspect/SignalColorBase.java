package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.RouteSegment;
import app.layout.model2.SignalAspect3;

public abstract class SignalColorBase extends SignalHead {
	/** Color red for drawing */
	public static final Color2 redColor = Color2.rgb(0xe3, 0x2b, 0x26);

	/** Color green for drawing */
	public static final Color2 greenColor = Color2.rgb(0x00, 0x8a, 0x53);

	/** Color yellow for drawing */
	public static final Color2 yellowColor = Color2.rgb(0xfe, 0xcc, 0x11);

	/** Color white for drawing */
	public static final Color2 whiteColor = Color2.WHITE;

	@Override
	public final void drawAspect(Graphics gfx, RouteSegment aspect) {
		// An aspect that is not a SignalAspect3, including null, is drawn as ALL instead of
		// failing the cast.
		var sa = aspect instanceof SignalAspect3 ? (SignalAspect3) aspect : SignalAspect3.ALL;
		drawVariant(gfx, sa);
	}

	public abstract void drawVariant(Graphics gfx, SignalAspect3 sa);
}
