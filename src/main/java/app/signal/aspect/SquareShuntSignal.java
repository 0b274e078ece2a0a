/*
 * Draws a square shunt signal, with a housing spanning ±5.25 on both axes and two lamp pairs of
 * radius 1.05, coloured from GermanSignalState.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanSignalState;

public final class SquareShuntSignal extends SignalBaseAspect {
	@Override
	public void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(colorBlack);
		gfx.fillRoundRect(-5.250, -5.250, 10.500, 10.500, 2.100);
		if (withBar) {
			gfx.drawLine(-5.250, +5.250, 5.250, +5.250);
		}
	}

	@Override
	public final double getHeight() {
		return 10.500;
	}

	@Override
	public final double getWidth() {
		return 10.500;
	}

	@Override
	public void drawAspect(Graphics gfx, GermanSignalState state) {
		switch (state) {
		// ALL leaves colorWhite2 set, so the trailing call draws both pairs in colorWhite2. HALT
		// draws the diagonal pair in colorWhite.
		case ALL:
			gfx.setColor(colorWhite2);
			drawBottomPair(gfx);
			break;

		case HALT:
			gfx.setColor(colorWhite2);
			drawBottomPair(gfx);
			gfx.setColor(colorWhite);
			break;

		default:
			gfx.setColor(colorWhite);
			drawBottomPair(gfx);
			break;

		case VERSCHUB:
		case FREI:
		case FREI60:
		case FREI40:
			gfx.setColor(colorWhite2);
			drawDiagonalPair(gfx);
			gfx.setColor(colorWhite);
			drawBottomPair(gfx);
			return;
		}
		drawDiagonalPair(gfx);
	}

	private static final void drawBottomPair(Graphics gfx) {
		gfx.fillCircle(-2.625, 0.0, 1.050);
		gfx.fillCircle(+2.625, 0.0, 1.050);
	}

	private static final void drawDiagonalPair(Graphics gfx) {
		gfx.fillCircle(-2.625, +2.625, 1.050);
		gfx.fillCircle(+2.625, -2.625, 1.050);
	}
}
