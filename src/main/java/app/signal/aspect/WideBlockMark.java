/*
 * Draws a rounded-rectangle housing 9.24 by 18.9 with four large lamps (radius 1.68) and a
 * diagonal pair of small ones (radius 1.05). The large lamps sit at (-2.1, ±6.93) and (±2.1,
 * -2.73); the small pair at (-2.1, 2.73) and (2.1, 0.63). drawAspect colours them by aspect. Cases
 * that do not return end with the diagonal pair, drawn in the last colour set.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

public final class WideBlockMark extends EmptySignalBase {

	private static final void drawLowerLeftPoint(final Graphics g2d) {
		g2d.fillCircle(-2.1000000312924385, -6.930000275373459, 1.68);
	}

	private static final void drawUpperLeftPoint(final Graphics g2d) {
		g2d.fillCircle(-2.1000000312924385, 6.930000275373459, 1.68);
	}

	private static final void drawDiagonalPoints(final Graphics g2d) {
		g2d.fillCircle(-2.1000000312924385, 2.7299998998641968, 1.05);
		g2d.fillCircle(2.1000000312924385, 0.6299999859184027, 1.05);
	}

	private static final void drawLeftLowerPoint(final Graphics g2d) {
		g2d.fillCircle(-2.1000000312924385, -2.7299998998641968, 1.68);
	}

	private static final void drawRightLowerPoint(final Graphics g2d) {
		g2d.fillCircle(2.1000000312924385, -2.7299998998641968, 1.68);
	}

	@Override
	public void drawHousing(final Graphics g2d, final boolean hasPost) {
		g2d.setColor(colorBlack);
		// The rectangle spans x ±4.62 and y ±9.45, and its size matches the values from getHeight
		// and getWidth.
		g2d.fillRoundRect(-4.62, -9.450000000000001, 9.24, 18.900000000000002, 4.2);
		if (hasPost) {
			g2d.drawLine(-4.62, 9.450000000000001, 4.62, 9.450000000000001);
		}
	}


	@Override
	public final double getHeight() {
		return 18.900000000000002;
	}

	@Override
	public final double getWidth() {
		return 9.24;
	}

	@Override
	public void drawAspect(final Graphics g2d, final GermanAspect aspect) {
		switch (aspect) {
			// ALL ends with WHITE, a separate field from colorWhite, so the diagonal pair is drawn
			// in WHITE.
			case ALL -> {
				g2d.setColor(RED);
				drawLeftLowerPoint(g2d);
				drawRightLowerPoint(g2d);
				g2d.setColor(GREEN);
				drawLowerLeftPoint(g2d);
				g2d.setColor(AMBER);
				drawUpperLeftPoint(g2d);
				g2d.setColor(WHITE);
			}
			case HP0, HP00 -> {
				g2d.setColor(RED);
				drawLeftLowerPoint(g2d);
				drawRightLowerPoint(g2d);
				g2d.setColor(colorWhite);
				drawLowerLeftPoint(g2d);
				drawUpperLeftPoint(g2d);
			}
			// HP0_SH1 draws the diagonal pair in WHITE itself and returns, skipping the tail.
			case HP0_SH1 -> {
				g2d.setColor(RED);
				drawLeftLowerPoint(g2d);
				g2d.setColor(WHITE);
				drawDiagonalPoints(g2d);
				g2d.setColor(colorWhite);
				drawRightLowerPoint(g2d);
				drawLowerLeftPoint(g2d);
				drawUpperLeftPoint(g2d);
				return;
			}
			// HP1 and HP2 end with colorWhite set, so the tail draws the diagonal pair in
			// colorWhite.
			case HP1 -> {
				g2d.setColor(GREEN);
				drawLowerLeftPoint(g2d);
				g2d.setColor(colorWhite);
				drawLeftLowerPoint(g2d);
				drawRightLowerPoint(g2d);
				drawUpperLeftPoint(g2d);
			}
			case HP2 -> {
				g2d.setColor(GREEN);
				drawLowerLeftPoint(g2d);
				g2d.setColor(AMBER);
				drawUpperLeftPoint(g2d);
				g2d.setColor(colorWhite);
				drawLeftLowerPoint(g2d);
				drawRightLowerPoint(g2d);
			}
			default -> {
				g2d.setColor(colorWhite);
				drawLeftLowerPoint(g2d);
				drawRightLowerPoint(g2d);
				drawLowerLeftPoint(g2d);
				drawUpperLeftPoint(g2d);
			}
		}
		drawDiagonalPoints(g2d);
	}

}
