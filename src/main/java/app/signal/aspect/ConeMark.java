/*
 * Draws a round black housing of radius 6.72 with an UNLIT outline, holding six lamps of radius
 * 1.176: top, centre, left, right and a lower pair. Left and right sit at (±3.4944, 1.638), and
 * the lower pair mirrors them at y -1.638. drawAspect colours the lamps by aspect. Cases that do
 * not return leave the left and right lamps to the tail after the switch, which draws them in the
 * last colour set.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.draw.Stroke;
import app.layout.model2.FrenchAspect;

public final class ConeMark extends AbstractRouteSignal {

	private static void drawTopPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 4.368, 1.1760000000000002);
	}

	private static void drawLeftPoint(final Graphics g2d) {
		g2d.fillCircle(-3.4944000000000006, 1.6380000000000001, 1.1760000000000002);
	}

	private static void drawRightPoint(final Graphics g2d) {
		g2d.fillCircle(3.4944000000000006, 1.6380000000000001, 1.1760000000000002);
	}

	private static void drawLowerPairPoints(final Graphics g2d) {
		g2d.fillCircle(-3.4944000000000006, -1.6380000000000001, 1.1760000000000002);
		g2d.fillCircle(3.4944000000000006, -1.6380000000000001, 1.1760000000000002);
	}

	private static void drawCenterPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 0.0, 1.1760000000000002);
	}

	@Override
	public void drawHousing(final Graphics g2d, final boolean hasPost) {
		g2d.setColor(colorBlack);
		g2d.fillCircle(0.0, 0.0, 6.72);
		if (hasPost) {
			// The post line spans x ±5.544 at y 6.72, the circle's edge.
			g2d.drawLine(-5.5440000000000005, 6.72, 5.5440000000000005, 6.72);
		}
		// STROKE applies only to the outline and is reset to Stroke.DEFAULT, so later drawing does
		// not inherit it.
		g2d.setStroke(STROKE);
		g2d.setColor(UNLIT);
		g2d.drawCircle(0.0, 0.0, 6.72);
		g2d.setStroke(Stroke.DEFAULT);
	}

	@Override
	public double getHeight() {
		// Both height and width are twice the housing radius: 2 × 6.72 = 13.44.
		return 13.44;
	}

	@Override
	public double getWidth() {
		return 13.44;
	}

	@Override
	public void drawAspect(final Graphics g2d, final FrenchAspect aspect) {
		switch (aspect) {
			// A and AC leave colorWhite set, so the tail draws left and right white.
			case A, AC -> {
				g2d.setColor(YELLOW);
				drawTopPoint(g2d);
				g2d.setColor(colorWhite);
				drawCenterPoint(g2d);
				drawLowerPairPoints(g2d);
			}
			// ALL paints every lamp itself: right red, centre lime, and top, lower pair and left
			// yellow.
			case ALL -> {
				g2d.setColor(RED);
				drawRightPoint(g2d);
				g2d.setColor(LIME);
				drawCenterPoint(g2d);
				g2d.setColor(YELLOW);
				drawTopPoint(g2d);
				drawLowerPairPoints(g2d);
				drawLeftPoint(g2d);
				return;
			}
			// C, S and D draw all six lamps here, so the tail is skipped.
			case C, S, D -> {
				g2d.setColor(RED);
				drawRightPoint(g2d);
				g2d.setColor(YELLOW);
				drawLeftPoint(g2d);
				g2d.setColor(colorWhite);
				drawCenterPoint(g2d);
				drawTopPoint(g2d);
				drawLowerPairPoints(g2d);
				return;
			}
			case R, RC -> {
				g2d.setColor(YELLOW);
				drawLowerPairPoints(g2d);
				g2d.setColor(colorWhite);
				drawCenterPoint(g2d);
				drawTopPoint(g2d);
			}
			// RA and RCA end in colorWhite, so left and right come out white from the tail, as in
			// R and RC.
			case RA, RCA -> {
				g2d.setColor(YELLOW);
				drawLowerPairPoints(g2d);
				drawTopPoint(g2d);
				g2d.setColor(colorWhite);
				drawCenterPoint(g2d);
			}
			case VL -> {
				g2d.setColor(LIME);
				drawCenterPoint(g2d);
				g2d.setColor(colorWhite);
				drawTopPoint(g2d);
				drawLowerPairPoints(g2d);
			}
			default -> {
				g2d.setColor(colorWhite);
				drawLowerPairPoints(g2d);
				drawCenterPoint(g2d);
				drawTopPoint(g2d);
			}
		}
		drawLeftPoint(g2d);
		drawRightPoint(g2d);
	}

}
