/*
 * Draws a black five-sided housing, a 9.24 square with one corner cut off, holding three lamps of
 * radius 1.05. drawSymbol, reached through SymbolBase.drawAspect, colours them by feedback aspect.
 * Cases that do not return end with the bottom-right lamp, drawn in the last colour set.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;

public final class TriangleMark extends SymbolBase {

	private static final void drawTopRightPoint(final Graphics g2d) {
		// Whatever their names, the three points sit at (-2.31, 2.31), (-2.31, -2.31) and (2.31,
		// 2.31).
		g2d.fillCircle(-2.3100000000000005, 2.3100000000000005, 1.05);
	}

	private static final void drawBottomLeftPoint(final Graphics g2d) {
		g2d.fillCircle(-2.3100000000000005, -2.3100000000000005, 1.05);
	}

	private static final void drawBottomRightPoint(final Graphics g2d) {
		g2d.fillCircle(2.3100000000000005, 2.3100000000000005, 1.05);
	}

	@Override
	public void drawHousing(final Graphics g2d, final boolean hasPost) {
		g2d.setColor(colorBlack);
		g2d.stroke();
		// The path runs from (-4.62, -4.62) up the left side and across the top, down to (4.62,
		// 1.26), then diagonally to (-1.26, -4.62). That diagonal cuts off the square's (4.62,
		// -4.62) corner.
		g2d.moveTo(-4.62, -4.62);
		g2d.lineTo(-4.62, 4.62);
		g2d.lineTo(4.62, 4.62);
		g2d.lineTo(4.62, 1.2600000000000007);
		g2d.lineTo(-1.2600000000000007, -4.62);
		g2d.fill();
		g2d.fill();
		g2d.stroke();
	}

	@Override
	public double getHeight() {
		// The height and width are twice the half-extent 4.62.
		return 9.24;
	}

	@Override
	public final double getWidth() {
		return 9.24;
	}

	@Override
	public void drawSymbol(final Graphics g2d, final FeedbackAspect aspect) {
		switch (aspect) {
			// colorBlack2 is set to Color2.WHITE in SymbolBase, so ALL and FB paint their first
			// two lamps with that colour.
			case ALL -> {
				g2d.setColor(colorBlack2);
				drawBottomLeftPoint(g2d);
				drawTopRightPoint(g2d);
			}
			// FB ends with colorWhite set, so the tail draws bottom-right in colorWhite; in ALL it
			// stays colorBlack2.
			case FB -> {
				g2d.setColor(colorBlack2);
				drawBottomLeftPoint(g2d);
				drawTopRightPoint(g2d);
				g2d.setColor(colorWhite);
			}
			case FV -> {
				g2d.setColor(colorBlack2);
				drawBottomLeftPoint(g2d);
				drawBottomRightPoint(g2d);
				g2d.setColor(colorWhite);
				drawTopRightPoint(g2d);
				return;
			}
			case HALT -> {
				g2d.setColor(colorBlack2);
				drawTopRightPoint(g2d);
				drawBottomRightPoint(g2d);
				g2d.setColor(colorWhite);
				drawBottomLeftPoint(g2d);
				return;
			}
			default -> {
				g2d.setColor(colorWhite);
				drawBottomLeftPoint(g2d);
				drawTopRightPoint(g2d);
			}
		}
		drawBottomRightPoint(g2d);
	}

}
