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
		// The three full lamps are placed after the base housing, so they are drawn over it.
		super.drawHousing(g, showHousing);
		ThreeLampSignal.placeLampFarLeft(g);
		ThreeLampSignal.placeLampCenter(g);
		ThreeLampSignal.placeLampFarRight(g);
	}

	/**
	 * Every case sets the far left and centre lamps. Cases that return also paint the far right
	 * lamp. Cases that break store its colour in mark for the step after the switch, so each of
	 * them must assign mark or the method will not compile. The space variable is read only inside
	 * the case that sets it. Values with no case draw nothing.
	 */
	@Override
	public void drawAspect(Graphics g, UsAspect s) {

		Color2 mark;
		Color2 space;

		switch (s) {

		// STP lights all three lamps red.
		case STP:
			g.setColor(ThreeLampSignal.colorRed);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampCenter(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			return;

		case RES:
			g.setColor(ThreeLampSignal.colorRed);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampCenter(g);
			mark = ThreeLampSignal.colorRestricting;
			break;

		case CLR:
			g.setColor(ThreeLampSignal.colorGreen);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			space = ThreeLampSignal.colorRed;
			g.setColor(space);
			ThreeLampSignal.placeSmallLampCenter(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			return;

		case _OFF:
			g.setColor(ThreeLampSignal.colorRed);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			g.setColor(SignalHead.colorWhite);
			ThreeLampSignal.placeSmallLampCenter(g);
			return;

		case APP:
		case ADV_APP:
			g.setColor(ThreeLampSignal.colorYellow);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			space = ThreeLampSignal.colorRed;
			g.setColor(space);
			ThreeLampSignal.placeSmallLampCenter(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			return;

		case APP_RES:
			g.setColor(ThreeLampSignal.colorYellow);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			space = ThreeLampSignal.colorRestricting;
			g.setColor(space);
			ThreeLampSignal.placeSmallLampCenter(g);
			mark = ThreeLampSignal.colorRed;
			break;

		case APP_LIM:
		case APP_ADV:
			g.setColor(ThreeLampSignal.colorYellow);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			space = ThreeLampSignal.colorGreen;
			g.setColor(space);
			ThreeLampSignal.placeSmallLampCenter(g);
			mark = ThreeLampSignal.colorRed;
			break;

		case DIV_CLR:
		case DIV_CLR_LIM:
			g.setColor(ThreeLampSignal.colorRed);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			g.setColor(ThreeLampSignal.colorGreen);
			ThreeLampSignal.placeSmallLampCenter(g);
			return;

		case APP_DIV:
			g.setColor(ThreeLampSignal.colorYellow);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampCenter(g);
			mark = ThreeLampSignal.colorRed;
			break;

		case DIV_APP:
			g.setColor(ThreeLampSignal.colorRed);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			g.setColor(ThreeLampSignal.colorYellow);
			ThreeLampSignal.placeSmallLampCenter(g);
			return;

		case DIV_APP_DIV:
			g.setColor(ThreeLampSignal.colorRed);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			space = ThreeLampSignal.colorYellow;
			g.setColor(space);
			ThreeLampSignal.placeSmallLampCenter(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			return;

		case DIV_ADV_APP:
			g.setColor(ThreeLampSignal.colorRed);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampCenter(g);
			mark = ThreeLampSignal.colorYellow;
			break;

		case __OFF:
			g.setColor(ThreeLampSignal.colorRed);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampCenter(g);
			mark = SignalHead.colorWhite;
			break;

		case OFF:
			g.setColor(SignalHead.colorWhite);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			space = ThreeLampSignal.colorRed;
			g.setColor(space);
			ThreeLampSignal.placeSmallLampCenter(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			return;

		case APP_OFF:
			g.setColor(ThreeLampSignal.colorYellow);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			space = SignalHead.colorWhite;
			g.setColor(space);
			ThreeLampSignal.placeSmallLampCenter(g);
			mark = ThreeLampSignal.colorRed;
			break;

		case ALL:
			g.setColor(ThreeLampSignal.colorGreen);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			space = ThreeLampSignal.colorYellow;
			g.setColor(space);
			ThreeLampSignal.placeSmallLampCenter(g);
			mark = ThreeLampSignal.colorRed;
			break;

		// NONE lights all three lamps white, while default draws nothing at all.
		case NONE:
			g.setColor(SignalHead.colorWhite);
			ThreeLampSignal.placeSmallLampFarLeft(g);
			ThreeLampSignal.placeSmallLampCenter(g);
			ThreeLampSignal.placeSmallLampFarRight(g);
			return;

		default:
			return;

		}

		// the far right lamp takes the colour chosen above
		g.setColor(mark);
		ThreeLampSignal.placeSmallLampFarRight(g);

	}
	
}
