/*
 * Draws a tall rounded-rectangle housing with four lamps on the vertical axis, spaced 3.675 apart:
 * top 5.5125, upper 1.8375, lower -1.8375, bottom -5.5125. The bottom lamp is smaller (radius
 * 1.176) than the other three (1.47). In drawAspect every case draws all four lamps itself, so
 * nothing follows the switch.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

public final class PillarTopmark extends AbstractRouteSignal {

	private static void drawTopPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 5.512500000000001, 1.4700000000000002);
	}

	private static void drawBottomPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, -5.512500000000001, 1.1760000000000002);
	}

	private static void drawUpperPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, 1.8375000000000004, 1.4700000000000002);
	}

	private static void drawLowerPoint(final Graphics g2d) {
		g2d.fillCircle(0.0, -1.8375000000000004, 1.4700000000000002);
	}

	@Override
	public void drawHousing(final Graphics g2d, final boolean hasPost) {
		g2d.setColor(colorBlack);
		// The rectangle spans x ±3.234 and y ±8.7465, with a corner size of 5.88.
		g2d.fillRoundRect(-3.234000000000001, -8.746500000000001, 6.468000000000002, 17.493000000000002,
				5.880000000000001);
		if (hasPost) {
			g2d.drawLine(-3.234000000000001, 8.746500000000001, 3.234000000000001, 8.746500000000001);
		}
		// The outline retraces the filled rectangle in UNLIT after the fill, so it stays visible
		// above the black.
		g2d.setColor(UNLIT);
		g2d.drawRoundRect(-3.234000000000001, -8.746500000000001, 6.468000000000002, 17.493000000000002,
				5.880000000000001);
	}

	@Override
	public double getHeight() {
		// The height and width returned here equal the housing rectangle's size.
		return 17.493000000000002;
	}

	@Override
	public double getWidth() {
		return 6.468000000000002;
	}

	@Override
	public void drawAspect(final Graphics g2d, final FrenchAspect aspect) {
		switch (aspect) {
			case A, AC -> {
				g2d.setColor(YELLOW);
				drawTopPoint(g2d);
				g2d.setColor(colorWhite);
				drawBottomPoint(g2d);
				drawLowerPoint(g2d);
				drawUpperPoint(g2d);
			}
			// ALL shows red on bottom and upper, lime on lower and yellow on top.
			case ALL -> {
				g2d.setColor(RED);
				drawBottomPoint(g2d);
				drawUpperPoint(g2d);
				g2d.setColor(LIME);
				drawLowerPoint(g2d);
				g2d.setColor(YELLOW);
				drawTopPoint(g2d);
			}
			case C -> {
				g2d.setColor(RED);
				drawBottomPoint(g2d);
				drawUpperPoint(g2d);
				g2d.setColor(colorWhite);
				drawLowerPoint(g2d);
				drawTopPoint(g2d);
			}
			case CV -> {
				// CV differs from C only in drawing the bottom lamp purple rather than red.
				g2d.setColor(PURPLE);
				drawBottomPoint(g2d);
				g2d.setColor(RED);
				drawUpperPoint(g2d);
				g2d.setColor(colorWhite);
				drawLowerPoint(g2d);
				drawTopPoint(g2d);
			}
			case S -> {
				g2d.setColor(RED);
				drawUpperPoint(g2d);
				g2d.setColor(colorWhite);
				drawBottomPoint(g2d);
				drawLowerPoint(g2d);
				drawTopPoint(g2d);
			}
			case VL -> {
				g2d.setColor(LIME);
				drawLowerPoint(g2d);
				g2d.setColor(colorWhite);
				drawBottomPoint(g2d);
				drawUpperPoint(g2d);
				drawTopPoint(g2d);
			}
			default -> {
				g2d.setColor(colorWhite);
				drawBottomPoint(g2d);
				drawLowerPoint(g2d);
				drawUpperPoint(g2d);
				drawTopPoint(g2d);
			}
		}
	}

}
