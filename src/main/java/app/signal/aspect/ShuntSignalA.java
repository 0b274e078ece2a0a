/*
 * Draws a shunt signal with four lamps of radius 1.68 on the vertical axis at y -7.35, -3.15,
 * +3.15 and +7.35, plus a smaller centre lamp at y 0, inside a housing spanning y -9.975 to
 * +9.975. drawAspect colours the lamps from GermanSignalState.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanSignalState;

public final class ShuntSignalA extends SignalBaseAspect {
	@Override
	public void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(colorBlack);
		gfx.fillRoundRect(-4.200, -9.975, 8.400, 19.950, 2.100);
		if (withBar) {
			gfx.drawLine(-4.200, +9.975, 4.200, +9.975);
		}
	}

	@Override
	public final double getHeight() {
		return 19.950;
	}

	@Override
	public final double getWidth() {
		return 8.400;
	}

	@Override
	public void drawAspect(Graphics gfx, GermanSignalState state) {
		switch (state) {
		// ALL shows red at y -3.15, green at y -7.35 and +7.35, and amber at y +3.15.
		case ALL:
			gfx.setColor(colorRed);
			drawMidHighPoint(gfx);
			gfx.setColor(colorGreen);
			drawLowerLeftPoint(gfx);
			drawHighPoint(gfx);
			gfx.setColor(colorAmber);
			drawMidLowPoint(gfx);
			gfx.setColor(colorWhite);
			break;

		case VERSCHUB:
			gfx.setColor(colorWhite2);
			drawCenterPoint(gfx);
			gfx.setColor(colorWhite);
			drawMidHighPoint(gfx);
			drawLowerLeftPoint(gfx);
			drawHighPoint(gfx);
			drawMidLowPoint(gfx);
			return;

		// HALT lights only the lamp at y -3.15 red; the rest are white.
		case HALT:
			gfx.setColor(colorRed);
			drawMidHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowerLeftPoint(gfx);
			drawHighPoint(gfx);
			drawMidLowPoint(gfx);
			break;

		case FREI:
			gfx.setColor(colorGreen);
			drawLowerLeftPoint(gfx);
			gfx.setColor(colorWhite);
			drawMidHighPoint(gfx);
			drawHighPoint(gfx);
			drawMidLowPoint(gfx);
			break;

		// FREI60 adds green at y +7.35 to FREI's green at y -7.35.
		case FREI60:
			gfx.setColor(colorGreen);
			drawLowerLeftPoint(gfx);
			drawHighPoint(gfx);
			gfx.setColor(colorWhite);
			drawMidHighPoint(gfx);
			drawMidLowPoint(gfx);
			break;

		// FREI40 pairs green at y -7.35 with amber at y +3.15.
		case FREI40:
			gfx.setColor(colorGreen);
			drawLowerLeftPoint(gfx);
			gfx.setColor(colorAmber);
			drawMidLowPoint(gfx);
			gfx.setColor(colorWhite);
			drawHighPoint(gfx);
			drawMidHighPoint(gfx);
			break;

		default:
			gfx.setColor(colorWhite);
			drawMidHighPoint(gfx);
			drawLowerLeftPoint(gfx);
			drawHighPoint(gfx);
			drawMidLowPoint(gfx);
			break;
		}
		drawCenterPoint(gfx);
	}

	private static final void drawLowerLeftPoint(Graphics gfx) {
		gfx.fillCircle(0.0, -7.350, 1.680);
	}

	private static final void drawMidLowPoint(Graphics gfx) {
		gfx.fillCircle(0.0, +3.150, 1.680);
	}

	private static final void drawHighPoint(Graphics gfx) {
		gfx.fillCircle(0.0, +7.350, 1.680);
	}

	private static final void drawMidHighPoint(Graphics gfx) {
		gfx.fillCircle(0.0, -3.150, 1.680);
	}

	private static final void drawCenterPoint(Graphics gfx) {
		gfx.fillCircle(0.0, 0.0, 1.050);
	}
}
