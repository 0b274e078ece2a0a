/*
 * Draws a signal head for CanadianAspect values. The housing is the inherited mast with a lamp
 * placed on the right, and each aspect lights one small right-hand lamp in a color chosen by the
 * switch below.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.CanadianAspect;

public final class DividedLayoutPainter extends TypedSignalHead {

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
	public void drawAspect(Graphics g, CanadianAspect aspect) {
		final Color2 lightColor;
		// STP, TL_SID and ALL give red; DIV_CLR and SLW_CLR give green; DIV_STP, SLW_STP, DIV and
		// RES give yellow; every other aspect falls to white.
		switch (aspect) {
		case STP:
		case TL_SID:
		case ALL:
			lightColor = colorRed;
			break;
		case DIV_CLR:
		case SLW_CLR:
			lightColor = colorGreen;
			break;
		case DIV_STP:
		case SLW_STP:
		case DIV:
		case RES:
			lightColor = colorYellow;
			break;
		default:
			lightColor = colorWhite;
			break;
		}
		g.setColor(lightColor);
		placeSmallLampRight(g);
	}

}
