/*
 * Holds shared geometry for rectangular signals: a fixed width of 9.24 and static helpers that
 * fill the housing bars and lamps at fixed positions, in whatever colour the caller last set.
 */
package app.signal.aspect;

import app.draw.Graphics;

public abstract class RectSignalBase extends AbstractColoredSignal {
	@Override
	public final double getWidth() {
		return 9.240;
	}

	/**
	 * Spans x -4.62 to +4.62 and y -8.4 to +8.4, filling the full 9.24 width.
	 */
	protected static final void drawBottomBar(Graphics gfx) {
		gfx.fillRoundRect(-4.62, -8.40, 9.24, 16.80, 2.10);
	}

	/**
	 * Sits directly above the bottom bar, from y +8.4 to +12.6, where both point rows fall.
	 */
	protected static final void drawTopBar(Graphics gfx) {
		gfx.fillRoundRect(-4.62, +8.40, 9.24, 4.20, 2.10);
	}

	protected static final void drawLowerLeftPoint(Graphics gfx) {
		gfx.fillCircle(-2.1000000312924385, -5.880000025033951, 1.68);
	}

	protected static final void drawLowerRightPoint(Graphics gfx) {
		gfx.fillCircle(+2.1000000312924385, -5.880000025033951, 1.68);
	}

	protected static final void drawUpperLeftPoint(Graphics gfx) {
		gfx.fillCircle(-2.1000000312924385, +5.880000025033951, 1.68);
	}

	/**
	 * The two mid points are smaller, with radius 1.05, and lie diagonally opposite each other:
	 * the left one at y +2.52 and the right one at y -2.52.
	 */
	protected static final void drawLeftMidPoint(Graphics gfx) {
		gfx.fillCircle(-2.1000000312924385, +2.5199999436736107, 1.05);
	}

	protected static final void drawCenterPoint(Graphics gfx) {
		gfx.fillCircle(0.0, 0.0, 1.68);
	}

	protected static final void drawUpperRightPoint(Graphics gfx) {
		gfx.fillCircle(+2.1000000312924385, +5.880000025033951, 1.68);
	}

	protected static final void drawRightMidPoint(Graphics gfx) {
		gfx.fillCircle(+2.1000000312924385, -2.5199999436736107, 1.05);
	}

	protected static final void drawSidePoints(Graphics gfx) {
		drawLeftMidPoint(gfx);
		drawRightMidPoint(gfx);
	}

	/**
	 * Draws four circles of radius 0.84, spaced 2.1252 apart, at x -3.1878, -1.0626, +1.0626 and
	 * +3.1878.
	 */
	protected static final void drawPointRow(Graphics gfx, double centerY) {
		gfx.fillCircle(-3.18780, centerY, 0.84);
		gfx.fillCircle(-1.06260, centerY, 0.84);
		gfx.fillCircle(+1.06260, centerY, 0.84);
		gfx.fillCircle(+3.18780, centerY, 0.84);
	}

	protected static final void drawPointRowLow(Graphics gfx) {
		drawPointRow(gfx, 9.450000000000001);
	}

	protected static final void drawPointRowHigh(Graphics gfx) {
		drawPointRow(gfx, 11.55);
	}
}
