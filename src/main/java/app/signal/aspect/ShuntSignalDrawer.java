/*
 * Draws a four-lamp head for GermanAspect values: a rotated rounded-rectangle housing and four
 * small lamps placed as two upper and two lower pairs, offset sideways. Each aspect case fills all
 * four lamps exactly once, in amber, green or white. The reported width and height are the same
 * fixed size.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

/**
 * Draws signals with four lamps showing {@link GermanAspect}s.
 *
 */
public final class ShuntSignalDrawer extends EmptySignalBase {

	/**
	 * The height and width of the signal.
	 */
	private static final double SIZE = Math.sqrt(2.0) * 10.08;
	
	/**
	 * The four lamp centres are point-symmetric about the origin, all with radius 1.26. The upper
	 * ones sit at y 2.1 with x of -3.78 and -0.63; the lower ones sit at y -2.1 with x of 0.63 and
	 * 3.78.
	 */
	private static final void drawPostLowerRight(Graphics g) {
		g.fillCircle(3.780000150203705, -2.1000000312924385, 1.26);
	}
	
	private static final void drawPostUpperInner(Graphics g) {
		g.fillCircle(-0.6299999859184027, 2.1000000312924385, 1.26);
	}
	
	private static final void drawPostUpperOuter(Graphics g) {
		g.fillCircle(-3.780000150203705, 2.1000000312924385, 1.26);
	}
	
	private static final void drawPostLowerInner(Graphics g) {
		g.fillCircle(0.6299999859184027, -2.1000000312924385, 1.26);
	}

	@Override
	public void drawHousing(Graphics g, boolean brightBackground) {
		
		g.setColor(SignalHead.colorBlack);
		// The rotation is undone right after the fill, so the lamps and any later drawing are not
		// rotated.
		g.rotate(0.125);
		g.fillRoundRect(-3.36, -6.72, 6.72, 13.44, 5.25);
		g.rotate(-0.125);
		
		if (brightBackground) {
			// These lines are drawn in black, the colour still set from the housing.
			g.drawLine( 0.00,  0.00,  0.00, 6.72);
			g.drawLine(-3.780000150203705,  6.72,  3.780000150203705, 6.72);
		}
		
	}

	/**
	 * SIZE is about 14.255 (1.4142 × 10.08) and serves as both height and width.
	 */
	@Override
	public final double getHeight() {
		return ShuntSignalDrawer.SIZE;
	}

	@Override
	public final double getWidth() {
		return ShuntSignalDrawer.SIZE;
	}

	@Override
	public void drawAspect(Graphics g, GermanAspect s) {
		switch(s) {
		default:
			g.setColor(SignalHead.colorWhite);
			drawPostUpperOuter(g);
			drawPostLowerInner(g);
			drawPostLowerRight(g);
			drawPostUpperInner(g);
			break;
		case VR0:
		case HP00:
		case HP0:
			g.setColor(AbstractColoredSignal.AMBER);
			drawPostUpperOuter(g);
			drawPostLowerInner(g);
			g.setColor(SignalHead.colorWhite);
			drawPostLowerRight(g);
			drawPostUpperInner(g);
			break;
		// VR1 and HP1 paint identical lamps, as do VR2 and HP2.
		case VR1:
			g.setColor(SignalHead.colorWhite);
			drawPostUpperOuter(g);
			drawPostLowerInner(g);
			g.setColor(AbstractColoredSignal.GREEN);
			drawPostLowerRight(g);
			drawPostUpperInner(g);
			break;
		case HP1:
			g.setColor(SignalHead.colorWhite);
			drawPostUpperOuter(g);
			drawPostLowerInner(g);
			g.setColor(AbstractColoredSignal.GREEN);
			drawPostLowerRight(g);
			drawPostUpperInner(g);
			break;
		case VR2:
			g.setColor(AbstractColoredSignal.AMBER);
			drawPostUpperOuter(g);
			g.setColor(AbstractColoredSignal.GREEN);
			drawPostLowerRight(g);
			g.setColor(SignalHead.colorWhite);
			drawPostLowerInner(g);
			drawPostUpperInner(g);
			break;
		case HP2:
			g.setColor(AbstractColoredSignal.AMBER);
			drawPostUpperOuter(g);
			g.setColor(AbstractColoredSignal.GREEN);
			drawPostLowerRight(g);
			g.setColor(SignalHead.colorWhite);
			drawPostLowerInner(g);
			drawPostUpperInner(g);
			break;
		case ALL:
			g.setColor(AbstractColoredSignal.AMBER);
			drawPostUpperOuter(g);
			drawPostLowerInner(g);
			g.setColor(AbstractColoredSignal.GREEN);
			drawPostLowerRight(g);
			drawPostUpperInner(g);
			break;
		}
	}

}
