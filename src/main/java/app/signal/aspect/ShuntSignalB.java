/*
 * Draws a shunt signal with four lamps of radius 1.68: three at x +2.1 (y -6.3, +2.1 and +6.3) and
 * one at (-2.1, +6.3). A pair of smaller cross lamps sits at (-2.1, +2.1) and (+2.1, -2.1). The
 * housing spans x ±4.725 and y ±9.45, and drawAspect colours the lamps from GermanSignalState.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanSignalState;

public final class ShuntSignalB extends SignalBaseAspect {
	@Override
	public void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(colorBlack);
		gfx.fillRoundRect(-4.7250000000000005, -9.450000000000001, 9.450000000000001, 18.900000000000002, 2.100);
		if (withBar) {
			gfx.drawLine(-4.7250000000000005, +9.450000000000001, 4.7250000000000005, +9.450000000000001);
		}
	}

	@Override
	public final double getHeight() {
		return 18.900000000000002;
	}

	@Override
	public final double getWidth() {
		return 9.450000000000001;
	}

	@Override
	public void drawAspect(Graphics gfx, GermanSignalState state) {
		switch (state) {
		// ALL shows red at (-2.1, +6.3), green at (+2.1, -6.3) and (+2.1, +6.3), and amber at
		// (+2.1, +2.1).
		case ALL:
			gfx.setColor(colorRed);
			drawUpperLeftPoint(gfx);
			gfx.setColor(colorGreen);
			drawLowerRightPoint(gfx);
			drawUpperRightPoint(gfx);
			gfx.setColor(colorAmber);
			drawMidRightPoint(gfx);
			gfx.setColor(colorWhite2);
			break;

		case VERSCHUB:
			gfx.setColor(colorWhite2);
			drawCrossPoints(gfx);
			gfx.setColor(colorWhite);
			drawUpperLeftPoint(gfx);
			drawLowerRightPoint(gfx);
			drawUpperRightPoint(gfx);
			drawMidRightPoint(gfx);
			return;

		// HALT lights only the upper-left lamp red.
		case HALT:
			gfx.setColor(colorRed);
			drawUpperLeftPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowerRightPoint(gfx);
			drawUpperRightPoint(gfx);
			drawMidRightPoint(gfx);
			break;

		case FREI:
			gfx.setColor(colorGreen);
			drawLowerRightPoint(gfx);
			gfx.setColor(colorWhite);
			drawUpperLeftPoint(gfx);
			drawUpperRightPoint(gfx);
			drawMidRightPoint(gfx);
			break;

		// FREI60 adds green at (+2.1, +6.3) to FREI's green at (+2.1, -6.3); FREI40 adds amber at
		// (+2.1, +2.1) instead.
		case FREI60:
			gfx.setColor(colorGreen);
			drawLowerRightPoint(gfx);
			drawUpperRightPoint(gfx);
			gfx.setColor(colorWhite);
			drawUpperLeftPoint(gfx);
			drawMidRightPoint(gfx);
			break;

		case FREI40:
			gfx.setColor(colorGreen);
			drawLowerRightPoint(gfx);
			gfx.setColor(colorAmber);
			drawMidRightPoint(gfx);
			gfx.setColor(colorWhite);
			drawUpperRightPoint(gfx);
			drawUpperLeftPoint(gfx);
			break;

		default:
			gfx.setColor(colorWhite);
			drawUpperLeftPoint(gfx);
			drawLowerRightPoint(gfx);
			drawUpperRightPoint(gfx);
			drawMidRightPoint(gfx);
			break;
		}
		drawCrossPoints(gfx);
	}

	private static final void drawLowerRightPoint(Graphics gfx) {
		gfx.fillCircle(+2.100, -6.300, 1.680);
	}

	private static final void drawMidRightPoint(Graphics gfx) {
		gfx.fillCircle(+2.100, +2.100, 1.680);
	}

	private static final void drawUpperRightPoint(Graphics gfx) {
		gfx.fillCircle(+2.100, +6.300, 1.680);
	}

	private static final void drawUpperLeftPoint(Graphics gfx) {
		gfx.fillCircle(-2.100, +6.300, 1.680);
	}

	/**
	 * Both circles use radius 1.05, smaller than the 1.68 lamps, and are always drawn in one
	 * colour.
	 */
	private static final void drawCrossPoints(Graphics gfx) {
		gfx.fillCircle(-2.100, +2.100, 1.050);
		gfx.fillCircle(+2.100, -2.100, 1.050);
	}
}
