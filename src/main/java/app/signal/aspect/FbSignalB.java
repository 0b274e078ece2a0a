/*
 * Draws a three-lamp feedback signal with lamps at y -4.2, 0 and +4.2, in a housing spanning y
 * -7.56 to +7.56, coloured by FeedbackAspect.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;

public final class FbSignalB extends BaseLayerShape {
	@Override
	public void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(colorBlack);
		gfx.fillRoundRect(-3.360, -7.5600000000000005, 6.720, 15.120000000000001, 3.150);
		if (withBar) {
			// The bar lies on the housing's top edge, at y = +7.56.
			gfx.drawLine(-2.520, +7.5600000000000005, 2.520, +7.5600000000000005);
		}
	}

	@Override
	public double getHeight() {
		return 15.120000000000001;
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
			drawLowPoint(gfx);
			gfx.setColor(colorRed);
			drawCenterPoint(gfx);
			gfx.setColor(colorOrange);
			break;

		case FB1:
			gfx.setColor(colorGreen);
			drawLowPoint(gfx);
			gfx.setColor(colorWhite);
			drawCenterPoint(gfx);
			break;

		case FB2:
			gfx.setColor(colorGreen);
			drawLowPoint(gfx);
			gfx.setColor(colorOrange);
			drawHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawCenterPoint(gfx);
			return;

		case FB3:
		case FB5:
			gfx.setColor(colorGreen);
			drawLowPoint(gfx);
			drawHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawCenterPoint(gfx);
			return;

		case FB6:
			gfx.setColor(colorOrange);
			drawLowPoint(gfx);
			drawHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawCenterPoint(gfx);
			return;

		// HALT lights only the centre lamp red; the low lamp is white, and so is the high lamp
		// through the trailing call.
		case HALT:
			gfx.setColor(colorRed);
			drawCenterPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			break;

		default:
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			drawCenterPoint(gfx);
			break;
		}
		drawHighPoint(gfx);
	}

	private static void drawLowPoint(Graphics gfx) {
		gfx.fillCircle(0.0, -4.200, 1.680);
	}

	private static void drawCenterPoint(Graphics gfx) {
		gfx.fillCircle(0.0, 0.0, 1.680);
	}

	private static void drawHighPoint(Graphics gfx) {
		gfx.fillCircle(0.0, +4.200, 1.680);
	}
}
