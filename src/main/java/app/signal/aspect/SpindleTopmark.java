/*
 * Draws a rounded-rectangle housing 6.468 wide and 21.168 tall, with five lamps on the vertical
 * axis spaced 3.675 apart. The points named left and right also sit at x 0, at y -3.675 and 3.675.
 * The left point uses radius 1.176 and the others 1.47. drawAspect colours the lamps by aspect;
 * cases that do not return end with the top lamp, drawn in the last colour set.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

public final class SpindleTopmark extends AbstractRouteSignal {

	private static void drawTopPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 7.350000000000001, 1.4700000000000002);
	}

	private static void drawLeftPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, -3.6750000000000007, 1.1760000000000002);
	}

	private static void drawBottomPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, -7.350000000000001, 1.4700000000000002);
	}

	private static void drawRightPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 3.6750000000000007, 1.4700000000000002);
	}

	private static void drawCenterPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 0.0, 1.4700000000000002);
	}

	@Override
	public void drawHousing(final Graphics g2d, final boolean hasPost) {
		g2d.setColor(colorBlack);
		// The rectangle spans x ±3.234 and y ±10.584, so the height returned below is 2 × 10.584 =
		// 21.168.
		g2d.fillRoundRect(-3.234000000000001, -10.584000000000003, 6.468000000000002, 21.168000000000006,
				5.880000000000001);
		if (hasPost) {
			// The post line lies along the housing's top edge at y 10.584.
			g2d.drawLine(-3.234000000000001, 10.584000000000003, 3.234000000000001, 10.584000000000003);
		}
		g2d.setColor(UNLIT);
		g2d.drawRoundRect(-3.234000000000001, -10.584000000000003, 6.468000000000002, 21.168000000000006,
				5.880000000000001);
	}

	@Override
	public double getHeight() {
		return 21.168000000000006;
	}

	@Override
	public double getWidth() {
		return 6.468000000000002;
	}

	@Override
	public void drawAspect(final Graphics g2d, final FrenchAspect aspect) {
		switch (aspect) {
			// A and AC draw the top lamp yellow and return, so the tail does not repaint it.
			case A, AC -> {
				g2d.setColor(YELLOW);
				drawTopPoint(g2d);
				g2d.setColor(colorWhite);
				drawLeftPoint(g2d);
				drawBottomPoint(g2d);
				drawCenterPoint(g2d);
				drawRightPoint(g2d);
				return;
			}
			// ALL ends with YELLOW set, so the tail draws the top lamp yellow.
			case ALL -> {
				g2d.setColor(RED);
				drawLeftPoint(g2d);
				drawRightPoint(g2d);
				g2d.setColor(BLANK);
				drawBottomPoint(g2d);
				g2d.setColor(LIME);
				drawCenterPoint(g2d);
				g2d.setColor(YELLOW);
			}
			case C -> {
				g2d.setColor(RED);
				drawLeftPoint(g2d);
				drawRightPoint(g2d);
				g2d.setColor(colorWhite);
				drawBottomPoint(g2d);
				drawCenterPoint(g2d);
			}
			case CV -> {
				g2d.setColor(PURPLE);
				drawLeftPoint(g2d);
				g2d.setColor(RED);
				drawRightPoint(g2d);
				g2d.setColor(colorWhite);
				drawBottomPoint(g2d);
				drawCenterPoint(g2d);
			}
			case S -> {
				g2d.setColor(RED);
				drawRightPoint(g2d);
				g2d.setColor(colorWhite);
				drawLeftPoint(g2d);
				drawBottomPoint(g2d);
				drawCenterPoint(g2d);
			}
			// J paints the bottom lamp BLANK and the others white; the tail then draws the top
			// lamp white.
			case J -> {
				g2d.setColor(BLANK);
				drawBottomPoint(g2d);
				g2d.setColor(colorWhite);
				drawLeftPoint(g2d);
				drawCenterPoint(g2d);
				drawRightPoint(g2d);
			}
			case VL -> {
				g2d.setColor(LIME);
				drawCenterPoint(g2d);
				g2d.setColor(colorWhite);
				drawLeftPoint(g2d);
				drawBottomPoint(g2d);
				drawRightPoint(g2d);
			}
			// The default leaves colorWhite set, so all five lamps come out white.
			default -> {
				g2d.setColor(colorWhite);
				drawLeftPoint(g2d);
				drawBottomPoint(g2d);
				drawCenterPoint(g2d);
				drawRightPoint(g2d);
			}
		}
		drawTopPoint(g2d);
	}

}
