package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;
import app.layout.model2.RouteSegment;

/**
 * Baseclass for all Signals with Feedback Apects.
 *
 */
public abstract class SymbolBase extends SignalHead {

	public static final Color2 colorRed = Color2.rgb(0xD1, 0x20, 0x2B);
	public static final Color2 colorGreen = Color2.rgb(0x00, 0x9A, 0x47);
	public static final Color2 colorOrange = Color2.rgb(0xE0, 0x7A, 0x2A);
	/**
	 * Holds Color2.WHITE. TriangleMark uses it for its coloured points.
	 */
	public static final Color2 colorBlack2 = Color2.WHITE;
	public static final Color2 colorYellow = Color2.rgb(0xFF, 0xF2, 0x00);

	/**
	 * Draws the feedback symbol for {@code segment}; a segment that is not a
	 * {@link FeedbackAspect} is drawn as {@link FeedbackAspect#ALL}.
	 */
	@Override
	public final void drawAspect(final Graphics g2d, final RouteSegment segment) {
		FeedbackAspect aspect;
		// A null segment also fails this test, so it is drawn as ALL instead of throwing.
		if (segment instanceof FeedbackAspect) {
			aspect = (FeedbackAspect) segment;
		} else {
			aspect = FeedbackAspect.ALL;
		}
		drawSymbol(g2d, aspect);
	}

	/**
	 * Aspect painter protocol for various feedback apects.
	 *
	 * @param g2d the 2D graphics
	 * @param aspect the feedback aspect
	 */
	public abstract void drawSymbol(final Graphics g2d, final FeedbackAspect aspect);

}
