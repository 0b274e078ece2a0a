/*
 * Draws a three-lamp signal from SignalAspect3, with lamps of radius 1.89 at y -5.25, 0 and +5.25
 * in a rounded housing spanning y -9.45 to +9.45.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.SignalAspect3;

public final class HpSignalDrawer extends SignalColorBase {
	@Override
	public final void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(SignalHead.colorBlack);
		gfx.fillRoundRect(-4.200, -9.450000000000001, 8.400, 18.900000000000002, 8.400);
		if (withBar) {
			gfx.drawLine(-4.200, +9.450000000000001, 4.200, +9.450000000000001);
		}
	}

	@Override
	public final double getHeight() {
		return 18.900000000000002;
	}

	@Override
	public final double getWidth() {
		return 8.400;
	}

	@Override
	public void drawVariant(Graphics gfx, SignalAspect3 aspect) {
		switch (aspect) {
		case ALL:
			gfx.setColor(greenColor);
			drawLowPoint(gfx);
			gfx.setColor(yellowColor);
			drawCenterPoint(gfx);
			gfx.setColor(redColor);
			break;
		// S201 and S206 share one picture: the low lamp is green and the other two are colorWhite.
		case S201:
		case S206:
			gfx.setColor(greenColor);
			drawLowPoint(gfx);
			gfx.setColor(colorWhite);
			drawCenterPoint(gfx);
			break;
		case S212:
		case S214:
			gfx.setColor(yellowColor);
			drawCenterPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			break;
		case S215:
		case S725B:
			gfx.setColor(redColor);
			drawHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowPoint(gfx);
			drawCenterPoint(gfx);
			return;
		// S216 is the only case that uses whiteColor, for the low lamp; the remaining lamps use
		// colorWhite.
		case S216:
			gfx.setColor(whiteColor);
			drawLowPoint(gfx);
			gfx.setColor(colorWhite);
			drawCenterPoint(gfx);
			break;
		default:
			gfx.setColor(SignalHead.colorWhite);
			drawLowPoint(gfx);
			drawCenterPoint(gfx);
			break;
		}
		drawHighPoint(gfx);
	}

	private static final void drawLowPoint(Graphics gfx) {
		gfx.fillCircle(0.0, -5.250, 1.890);
	}

	private static final void drawCenterPoint(Graphics gfx) {
		gfx.fillCircle(0.0, 0.0, 1.890);
	}

	private static final void drawHighPoint(Graphics gfx) {
		gfx.fillCircle(0.0, +5.250, 1.890);
	}
}
