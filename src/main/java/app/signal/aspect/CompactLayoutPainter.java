/*
 * Draws a compact signal head. The housing is the inherited mast with a lamp placed on the right,
 * and each aspect lights one small right-hand lamp in a single color chosen by a switch on the
 * aspect.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.UsAspect;

public final class CompactLayoutPainter extends IndicatorBase {

	@Override
	public final double getHeight() {
		return 13.860000000000001;
	}

	@Override
	public void drawHousing(Graphics g, boolean darkTheme) {
		drawMast(g, darkTheme);
		placeLampRight(g);
	}

	@Override
	public void drawAspect(Graphics g, UsAspect aspect) {
		final Color2 lightColor;
		// RES maps to colorOff, so its lamp is drawn in the off color; any aspect not listed falls
		// to white.
		switch (aspect) {
		case STP:
		case ALL:
			lightColor = colorRed;
			break;
		case CLR:
			lightColor = colorGreen;
			break;
		case APP:
		case ADV_APP:
			lightColor = colorYellow;
			break;
		case RES:
			lightColor = colorOff;
			break;
		default:
			lightColor = colorWhite;
			break;
		}
		g.setColor(lightColor);
		placeSmallLampRight(g);
	}

}
