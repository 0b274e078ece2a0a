/*
 * Paints a three-lamp head for each CanadianAspect. The housing pass places three lamp positions,
 * and the aspect pass fills small lamps at the far left, centre and far right in the colours of
 * the given aspect. Cases that light all three lamps themselves return from inside the switch. The
 * others light the left and centre lamps, store the right lamp's colour in mark, and break to a
 * shared final step that paints the far right lamp. An aspect matched by no case draws nothing.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.CanadianAspect;

/**
 * Draws signals with three lamps showing {@link CanadianAspect}s.
 *
 */
public final class ExtendedTrackSignalDrawer extends TypedSignalHead {

	@Override
	public void drawHousing(Graphics g, boolean showHousing) {
		// The base housing is drawn first and the three full-size lamp places are laid out
		// afterwards, so they are painted over it.
		super.drawHousing(g, showHousing);
		SignalHeadBase.placeLampFarLeft(g);
		SignalHeadBase.placeLampCenter(g);
		SignalHeadBase.placeLampFarRight(g);
	}

	@Override
	public void drawAspect(Graphics g, CanadianAspect s) {

		// mark holds the far right lamp colour for cases that break out of the switch. Java's
		// definite assignment rule forces every breaking case to set it, so a new breaking case
		// that forgets mark will not compile. space only carries the centre colour into setColor.
		Color2 mark;
		Color2 space;

		// A null aspect throws NullPointerException at this switch, because switching on an enum
		// dereferences it.
		switch (s) {

		case STP:
		case TL_SID:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case CLR:
			g.setColor(SignalHeadBase.colorGreen);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorRed;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		// Example: CLR_LIM paints the left lamp yellow and the centre green, then breaks, so the
		// final step paints the far right lamp red.
		case CLR_LIM:
		case CLR_MED:
		case ADV_CLR_LIM:
		case ADV_CLR_MED:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorGreen;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		// Both the left and centre lamps take yellow, because setColor is called once before the
		// two placements.
		case CLR_DIV:
		case CLR_SLW:
		case ADV_CLR_DIV:
		case ADV_CLR_SLW:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		// The two outer lamps share red and are drawn before the switch to green for the centre,
		// so one setColor serves both.
		case LIM_CLR:
		case MED_CLR:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			g.setColor(SignalHeadBase.colorGreen);
			SignalHeadBase.placeSmallLampCenter(g);
			return;

		case LIM_STP:
		case MED_STP:
		case LIM_RES:
		case MED_RES:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampCenter(g);
			return;

		case ADV_CLR_STP:
		case CLR_STP:
		case CLR_RES:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorRed;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case DIV_CLR:
		case SLW_CLR:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorGreen;
			break;

		// The pattern here is red, red, yellow; the right lamp differs from the left pair only
		// through mark.
		case DIV:
		case DIV_STP:
		case SLW_STP:
		case RES:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorYellow;
			break;

		case LIM_LIM:
		case MED_MED:
		case MED_LIM:
		case LIM_MED:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorGreen;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case DIV_MED:
		case SLW_MED:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorYellow;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark  = SignalHeadBase.colorGreen;
			break;

		case LIM_DIV:
		case LIM_SLW:
		case MED_DIV:
		case MED_SLW:
		case DIV_LIM:
		case SLW_LIM:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorGreen;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorYellow;
			break;

		// From here on, each case whose name contains OFF paints at least one lamp in
		// SignalHead.colorWhite, and NONE paints all three in it.
		case __OFF:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHead.colorWhite;
			break;

		case _TO_OFF:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorYellow;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHead.colorWhite;
			break;

		case DIV_DIV:
		case SLW_SLW:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorYellow;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case _OFF_OFF:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHead.colorWhite;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case _OFF_MED:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHead.colorWhite;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark  = SignalHeadBase.colorGreen;
			break;

		case _MED_OFF:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorGreen;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark  = SignalHead.colorWhite;
			break;

		case _OFF:
			g.setColor(SignalHeadBase.colorRed);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			g.setColor(SignalHead.colorWhite);
			SignalHeadBase.placeSmallLampCenter(g);
			return;

		case OFF:
			g.setColor(SignalHead.colorWhite);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorRed;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			SignalHeadBase.placeSmallLampFarRight(g);
			return;

		case OFF_OFF:
			g.setColor(SignalHead.colorWhite);
			SignalHeadBase.placeSmallLampFarLeft(g);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		case OFF_MED:
			g.setColor(SignalHead.colorWhite);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorGreen;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		case TO_OFF:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHead.colorWhite;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		case OFF_TO:
			g.setColor(SignalHead.colorWhite);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorYellow;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHeadBase.colorRed;
			break;

		case TO__OFF:
			g.setColor(SignalHeadBase.colorYellow);
			SignalHeadBase.placeSmallLampFarLeft(g);
			space = SignalHeadBase.colorRed;
			g.setColor(space);
			SignalHeadBase.placeSmallLampCenter(g);
			mark = SignalHead.colorWhite;
			break;

		// ALL shows one lamp of each colour: green left, yellow centre and red right.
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

		// Any aspect not listed returns before the shared step, so this method paints none of the
		// three lamps.
		default:
			return;

		}

		// the far right lamp takes the colour chosen above
		g.setColor(mark);
		// Every case that breaks paints only the left and centre lamps, so this is the single
		// place where their right lamp is filled.
		SignalHeadBase.placeSmallLampFarRight(g);

	}

}
