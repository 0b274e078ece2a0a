/*
 * Colours three post lamps inherited from CircleSignalBase (top-left, bottom-right and top-right)
 * according to a GermanAspect. Cases that do not return end with the top-right lamp, drawn in the
 * last colour set.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

public final class SquareMark extends CircleSignalBase {

	@Override
	public void drawAspect(final Graphics g2d, final GermanAspect aspect) {
		switch (aspect) {
			// ALL ends with AMBER set, so the top-right lamp is amber.
			case ALL -> {
				g2d.setColor(RED);
				drawPostTopLeft(g2d);
				g2d.setColor(GREEN);
				drawPostBottomRight(g2d);
				g2d.setColor(AMBER);
			}
			case HP0 -> {
				g2d.setColor(RED);
				drawPostTopLeft(g2d);
				g2d.setColor(colorWhite);
				drawPostBottomRight(g2d);
			}
			case HP1 -> {
				g2d.setColor(GREEN);
				drawPostBottomRight(g2d);
				g2d.setColor(colorWhite);
				drawPostTopLeft(g2d);
			}
			// HP2 draws the top-right lamp amber itself and returns, so it is not drawn again.
			case HP2 -> {
				g2d.setColor(GREEN);
				drawPostBottomRight(g2d);
				g2d.setColor(AMBER);
				drawPostTopRight(g2d);
				g2d.setColor(colorWhite);
				drawPostTopLeft(g2d);
				return;
			}
			default -> {
				g2d.setColor(colorWhite);
				drawPostTopLeft(g2d);
				drawPostBottomRight(g2d);
			}
		}
		drawPostTopRight(g2d);
	}

}
