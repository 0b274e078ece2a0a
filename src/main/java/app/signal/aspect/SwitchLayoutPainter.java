/*
 * Draws a rectangular signal made of two black bars and a grid of points. drawHousing shifts the
 * drawing origin down by 2.1 before drawing the bars. drawAspect gives each aspect a few colored
 * points and draws every remaining point in colorWhite. Within each case, order matters because
 * setColor stays in effect for all draw calls after it.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

public final class SwitchLayoutPainter extends RectSignalBase {

	@Override
	public final void drawHousing(Graphics g, boolean darkTheme) {
		g.translate(0.0, -2.1);
		g.setColor(colorBlack);
		drawBottomBar(g);
		drawTopBar(g);
	}

	@Override
	public final double getHeight() {
		return 21.0;
	}

	@Override
	public void drawAspect(Graphics g, GermanAspect aspect) {
		// WHITE and colorWhite are separate fields. WHITE marks a lit white point, as in HL13_ZS1,
		// HL13_RA12, KE and ALL, while colorWhite fills the rest. Only HL13_ZS1 and KE draw the
		// left and right mid points, and they do so instead of drawSidePoints.
		switch (aspect) {
		case HL1:
		case HL4:
			g.setColor(GREEN);
			drawLowerRightPoint(g);
			g.setColor(colorWhite);
			drawCenterPoint(g);
			drawUpperRightPoint(g);
			drawSidePoints(g);
			drawUpperLeftPoint(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
			break;
		case HL2:
		case HL5:
			g.setColor(GREEN);
			drawLowerRightPoint(g);
			drawPointRowLow(g);
			g.setColor(AMBER);
			drawUpperLeftPoint(g);
			g.setColor(colorWhite);
			drawCenterPoint(g);
			drawUpperRightPoint(g);
			drawSidePoints(g);
			drawPointRowHigh(g);
			break;
		// HL3A and HL3B differ only in the high point row. It is drawn after the final colorWhite
		// here, but in amber in HL3B.
		case HL3A:
		case HL6A:
			g.setColor(GREEN);
			drawLowerRightPoint(g);
			g.setColor(AMBER);
			drawUpperLeftPoint(g);
			g.setColor(colorWhite);
			drawCenterPoint(g);
			drawUpperRightPoint(g);
			drawSidePoints(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
			break;
		case HL3B:
		case HL6B:
			g.setColor(GREEN);
			drawLowerRightPoint(g);
			g.setColor(AMBER);
			drawUpperLeftPoint(g);
			drawPointRowHigh(g);
			g.setColor(colorWhite);
			drawCenterPoint(g);
			drawUpperRightPoint(g);
			drawSidePoints(g);
			drawPointRowLow(g);
			break;
		case HL13E:
			g.setColor(RED);
			drawUpperRightPoint(g);
			g.setColor(colorWhite);
			drawLowerRightPoint(g);
			drawSidePoints(g);
			drawUpperLeftPoint(g);
			drawCenterPoint(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
			break;
		case HL13_ZS1:
			g.setColor(RED);
			drawCenterPoint(g);
			g.setColor(WHITE);
			drawLeftMidPoint(g);
			g.setColor(colorWhite);
			drawLowerRightPoint(g);
			drawUpperLeftPoint(g);
			drawUpperRightPoint(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
			drawRightMidPoint(g);
			break;
		case HL13:
		case HP0:
			g.setColor(RED);
			drawCenterPoint(g);
			g.setColor(colorWhite);
			drawLowerRightPoint(g);
			drawSidePoints(g);
			drawUpperLeftPoint(g);
			drawUpperRightPoint(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
			break;
		case HL13_RA12:
			g.setColor(RED);
			drawCenterPoint(g);
			g.setColor(WHITE);
			drawSidePoints(g);
			g.setColor(colorWhite);
			drawLowerRightPoint(g);
			drawUpperLeftPoint(g);
			drawUpperRightPoint(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
			break;
		case KE:
			g.setColor(WHITE);
			drawLeftMidPoint(g);
			g.setColor(colorWhite);
			drawCenterPoint(g);
			drawLowerRightPoint(g);
			drawUpperLeftPoint(g);
			drawUpperRightPoint(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
			drawRightMidPoint(g);
			break;
		// HL_60, HL_40 and HL_100 all light the upper-left point amber. HL_60 adds the high row in
		// amber, HL_100 adds the low row in green, and HL_40 adds neither.
		case HL_60:
			g.setColor(AMBER);
			drawUpperLeftPoint(g);
			drawPointRowHigh(g);
			g.setColor(colorWhite);
			drawLowerRightPoint(g);
			drawCenterPoint(g);
			drawUpperRightPoint(g);
			drawSidePoints(g);
			drawPointRowLow(g);
			break;
		case HL_40:
			g.setColor(AMBER);
			drawUpperLeftPoint(g);
			g.setColor(colorWhite);
			drawLowerRightPoint(g);
			drawCenterPoint(g);
			drawUpperRightPoint(g);
			drawSidePoints(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
			break;
		case HL_100:
			g.setColor(AMBER);
			drawUpperLeftPoint(g);
			g.setColor(GREEN);
			drawPointRowLow(g);
			g.setColor(colorWhite);
			drawLowerRightPoint(g);
			drawCenterPoint(g);
			drawUpperRightPoint(g);
			drawSidePoints(g);
			drawPointRowHigh(g);
			break;
		// Every point group except the mid points gets its non-white color here, so nothing is
		// drawn in colorWhite.
		case ALL:
			g.setColor(GREEN);
			drawLowerRightPoint(g);
			drawPointRowLow(g);

			g.setColor(AMBER);
			drawUpperLeftPoint(g);
			drawPointRowHigh(g);

			g.setColor(RED);
			drawCenterPoint(g);
			drawUpperRightPoint(g);

			g.setColor(WHITE);
			drawSidePoints(g);
			break;

		// Draws the same point set as HL1, with every point in colorWhite.
		default:
			g.setColor(colorWhite);
			drawLowerRightPoint(g);
			drawCenterPoint(g);
			drawUpperRightPoint(g);
			drawSidePoints(g);
			drawUpperLeftPoint(g);
			drawPointRowLow(g);
			drawPointRowHigh(g);
		}

	}

}
