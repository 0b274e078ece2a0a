/*
 * Draws a signal head built from three equal points (radius 1.68) on the vertical axis at y -4.2,
 * 0 and 4.2, over a black rounded-rectangle housing, and finishes each aspect with a post from the
 * inherited drawPost. drawHousing shifts the origin with translate(0.0, 1.68) and does not undo
 * it, so whatever the caller draws next on the same Graphics is offset too. drawAspect picks point
 * colours by aspect. Returning cases draw the base themselves; the rest reach a shared tail.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.SignalAspect2;

public final class BaseMark extends PostSignal {

	/**
	 * Passes -9.24, the same y as the centre of the small circle that drawHousing adds to the
	 * housing.
	 */
	public static void drawBase(final Graphics g2d) {
		drawPost(g2d, -9.24);
	}

	private static void drawLowerPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, -4.2, 1.68);
	}

	private static void drawCenterPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 0.0, 1.68);
	}

	private static void drawUpperPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 4.2, 1.68);
	}

	@Override
	public void drawHousing(final Graphics g2d, final boolean hasPost) {
		g2d.translate(0.0, 1.68);
		g2d.setColor(colorBlack);
		// The rectangle spans x -4.2..4.2 and y -7.56..7.56, so its height is 15.12.
		g2d.fillRoundRect(-4.2, -7.5600000000000005, 8.4, 15.120000000000001, 2.1);
		g2d.fillCircle(-1.68, -9.24, 2.52);
		if (hasPost) {
			// The post line lies along the rectangle's edge at y 7.56 and is narrower than the
			// housing: 5.04 wide against 8.4.
			g2d.drawLine(-2.52, 7.5600000000000005, 2.52, 7.5600000000000005);
		}
	}

	@Override
	public double getHeight() {
		// The housing height 15.12 plus twice the point radius 1.68 gives 18.48.
		return 18.48;
	}

	@Override
	public void drawAspect(final Graphics g2d, final SignalAspect2 aspect) {
		// Cases that leave the switch draw the upper point in their last colour (RED for ALL,
		// colorWhite for _DIVERG, DIVERG and the DIVERG_ pair), then the base in
		// AbstractColoredSignal.WHITE. Cases that return draw the base in colorWhite instead.
		switch (aspect) {
			case _DIVERG -> {
				g2d.setColor(colorWhite);
				drawLowerPoint(g2d);
				drawCenterPoint(g2d);
			}
			case ALL -> {
				g2d.setColor(AbstractColoredSignal.GREEN);
				drawLowerPoint(g2d);
				g2d.setColor(AbstractColoredSignal.AMBER);
				drawCenterPoint(g2d);
				g2d.setColor(AbstractColoredSignal.RED);
			}
			case CAUTION, PRE_DIVERG -> {
				g2d.setColor(AbstractColoredSignal.AMBER);
				drawCenterPoint(g2d);
				g2d.setColor(colorWhite);
				drawLowerPoint(g2d);
				drawUpperPoint(g2d);
				drawBase(g2d);
				return;
			}
			case CLEAR -> {
				g2d.setColor(AbstractColoredSignal.GREEN);
				drawLowerPoint(g2d);
				g2d.setColor(colorWhite);
				drawCenterPoint(g2d);
				drawUpperPoint(g2d);
				drawBase(g2d);
				return;
			}
			case DANGER -> {
				g2d.setColor(AbstractColoredSignal.RED);
				drawUpperPoint(g2d);
				g2d.setColor(colorWhite);
				drawLowerPoint(g2d);
				drawCenterPoint(g2d);
				drawBase(g2d);
				return;
			}
			case DIVERG -> {
				g2d.setColor(AbstractColoredSignal.GREEN);
				drawLowerPoint(g2d);
				g2d.setColor(colorWhite);
				drawCenterPoint(g2d);
			}
			case DIVERG_CAUTION, DIVERG_PRE_DIVERG -> {
				g2d.setColor(AbstractColoredSignal.AMBER);
				drawCenterPoint(g2d);
				g2d.setColor(colorWhite);
				drawLowerPoint(g2d);
			}
			default -> {
				g2d.setColor(colorWhite);
				drawLowerPoint(g2d);
				drawCenterPoint(g2d);
				drawUpperPoint(g2d);
				drawBase(g2d);
				return;
			}
		}
		drawUpperPoint(g2d);
		g2d.setColor(AbstractColoredSignal.WHITE);
		drawBase(g2d);
	}

}
