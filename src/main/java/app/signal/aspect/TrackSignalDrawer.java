/*
 * Paints a three-lamp head for each UsAspect in the same way as the Canadian drawer. The housing
 * pass places three lamp positions over the IndicatorBase housing, and the aspect pass fills the
 * left, centre and far right small lamps. Cases that set all three lamps return inside the switch.
 * The rest paint left and centre, record the right colour in mark, and break to one shared final
 * paint.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.UsAspect;

/**
 * Draws signals with three lamps showing {@link UsAspect}s.
 *
 */
public final class TrackSignalDrawer extends IndicatorBase {

	@Override
	public void drawHousing(Graphics g, boolean showHousing) {
		// The lamp places are added after the base housing, so they are drawn over it.
		super.drawHousing(g, showHousing);
		SignalHeadBase.placeLampFarLeft(g);
		SignalHeadBase.placeLampCenter(g);
		SignalHeadBase.placeLampFarRight(g);
	}

	@Override
	public void drawAspect(Graphics g, UsAspect s) {

		// Java's definite assignment forces every case that breaks to set mark, since the final
		// step reads it; space only passes the centre colour to setColor.
		Color2 mark;
		Color2 space;

		// A null aspect throws NullPointerException at this switch.
		switch (s) {

		case STP:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		// RES shows red, red and the restricting colour; colorRestricting appears only in RES and
		// APP_RES.
		case RES:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRestricting;
			break;

		case CLR:
			g.setColor(SignalHeadBase.colorGreen);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorRed;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case _OFF:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			g.setColor(SignalHead.colorWhite);
			SignalHeadBase.placeSmallLampCenter(g);
			return;

		case APP:
		case ADV_APP:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorRed;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		// Example: APP_RES gives a yellow left lamp, a restricting-coloured centre and, through
		// mark, a red far right lamp.
		case APP_RES:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorRestricting;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		case APP_LIM:
		case APP_ADV:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorGreen;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		// Red is set once for both outer lamps before green is set for the centre.
		case DIV_CLR:
		case DIV_CLR_LIM:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			g.setColor(SignalHeadBase.colorGreen);
			SignalHeadBase.placeSmallLampCenter(g);
			return;

		case APP_DIV:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		case DIV_APP:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampCenter(g);
			return;

		case DIV_APP_DIV:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorYellow;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case DIV_ADV_APP:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorYellow;
			break;

		case __OFF:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHead.colorWhite;
			break;

		// OFF differs from CLR only in the left lamp: white here where CLR has green, with the
		// centre and right lamps red in both.
		case OFF:
			g.setColor(SignalHead.colorWhite);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorRed;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case APP_OFF:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHead.colorWhite;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		case ALL:
			g.setColor(SignalHeadBase.colorGreen);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorYellow;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		case NONE:
			g.setColor(SignalHead.colorWhite);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		// Unlisted aspects return here without painting any lamp.
		default:
			return;

		}

		// the far right lamp takes the colour chosen above
		g.setColor(mark);
		// Only breaking cases reach this call, and none of them has painted the far right lamp
		// before.
		SignalHeadBase.placeSmallLampFarRight(g);

	}
	
}
