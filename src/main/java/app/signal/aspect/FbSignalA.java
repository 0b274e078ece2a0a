/*
 * Draws a two-lamp feedback signal: a black rounded housing with lamps at y -2.1 and +2.1,
 * coloured by FeedbackAspect.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;

public final class FbSignalA extends BaseLayerShape {
	@Override
	public void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(colorBlack);
		gfx.fillRoundRect(-3.360, -5.460, 6.720, 10.920, 3.150);
		if (withBar) {
			gfx.drawLine(-2.520, +5.460, 2.520, +5.460);
		}
	}

	@Override
	public double getHeight() {
		return 10.920;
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
			break;

		case FB1:
			gfx.setColor(colorGreen);
			drawLowPoint(gfx);
			gfx.setColor(colorWhite);
			break;

		case FB2:
			gfx.setColor(colorGreen);
			drawLowPoint(gfx);
			gfx.setColor(colorOrange);
			break;

		case FB3:
		case FB5:
			gfx.setColor(colorGreen);
			drawLowPoint(gfx);
			break;

		case FB6:
			gfx.setColor(colorOrange);
			drawLowPoint(gfx);
			break;

		case HALT:
			gfx.setColor(colorRed);
			drawHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			return;

		default:
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			break;
		}
		drawHighPoint(gfx);
	}

	private static void drawLowPoint(Graphics gfx) {
		gfx.fillCircle(0.0, -2.100, 1.680);
	}

	private static void drawHighPoint(Graphics gfx) {
		gfx.fillCircle(0.0, +2.100, 1.680);
	}
}
