package app.signal.aspect;

import app.layout.model2.GermanAspect;
import app.draw.Graphics;

public final class DiamondMark extends CircleSignalBase {

	@Override
	public void drawAspect(final Graphics g2d, final GermanAspect aspect) {
		// drawPostTopRight after the switch uses the colour each case leaves set: GREEN for ALL
		// and colorWhite otherwise. HP1 draws it itself and returns.
		switch (aspect) {
			case ALL -> {
				g2d.setColor(RED);
				drawPostTopLeft(g2d);
				g2d.setColor(GREEN);
			}
			case HP0 -> {
				g2d.setColor(RED);
				drawPostTopLeft(g2d);
				g2d.setColor(colorWhite);
			}
			case HP1 -> {
				g2d.setColor(GREEN);
				drawPostTopRight(g2d);
				g2d.setColor(colorWhite);
				drawPostTopLeft(g2d);
				return;
			}
			default -> {
				g2d.setColor(colorWhite);
				drawPostTopLeft(g2d);
			}
		}
		drawPostTopRight(g2d);
	}

}
