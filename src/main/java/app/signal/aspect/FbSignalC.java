/*
 * Draws a four-lamp feedback signal with lamps at y -6.3, -2.1, +2.1 and +6.3, each 4.2 apart,
 * inside a housing spanning y -9.66 to +9.66. Lamp colours come from the FeedbackAspect.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;

public final class FbSignalC extends BaseLayerShape {
	@Override
	public void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(colorBlack);
		gfx.fillRoundRect(-3.360, -9.660, 6.720, 19.320, 3.150);
		if (withBar) {
			gfx.drawLine(-2.520, +9.660, 2.520, +9.660);
		}
	}

	@Override
	public double getHeight() {
		return 19.320;
	}

	@Override
	public double getWidth() {
		return 6.720;
	}

	@Override
	public void drawSymbol(Graphics gfx, FeedbackAspect aspect) {
		switch (aspect) {
		case ALL:
			gfx.setColor(colorGreen);
			drawLowestPoint(gfx);
			drawHighestPoint(gfx);
			gfx.setColor(colorRed);
			drawLowPoint(gfx);
			gfx.setColor(colorOrange);
			drawHighPoint(gfx);
			return;

		case FB1:
			gfx.setColor(colorGreen);
			drawLowestPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			drawHighPoint(gfx);
			break;

		// FB2 draws the high lamp before the low one, so the change from orange to white falls
		// between them and only the high lamp is orange.
		case FB2:
			gfx.setColor(colorGreen);
			drawLowestPoint(gfx);
			gfx.setColor(colorOrange);
			drawHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			break;

		case FB3:
		case FB5:
			gfx.setColor(colorGreen);
			drawLowestPoint(gfx);
			drawHighestPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			drawHighPoint(gfx);
			return;

		case FB6:
			gfx.setColor(colorOrange);
			drawLowestPoint(gfx);
			drawHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			break;

		// HALT lights only the low lamp red; the other three lamps are white.
		case HALT:
			gfx.setColor(colorRed);
			drawLowPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowestPoint(gfx);
			drawHighPoint(gfx);
			break;

		default:
			gfx.setColor(colorWhite);
			drawLowestPoint(gfx);
			drawLowPoint(gfx);
			drawHighPoint(gfx);
			break;
		}
		drawHighestPoint(gfx);
	}

	private static void drawLowestPoint(Graphics gfx) {
		gfx.fillCircle(0.0, -6.300000000000001, 1.680);
	}

	private static void drawLowPoint(Graphics gfx) {
		gfx.fillCircle(0.0, -2.100, 1.680);
	}

	private static void drawHighPoint(Graphics gfx) {
		gfx.fillCircle(0.0, +2.100, 1.680);
	}

	private static void drawHighestPoint(Graphics gfx) {
		gfx.fillCircle(0.0, +6.300000000000001, 1.680);
	}
}
