/*
 * Draws a two-lamp head for CanadianAspect values. drawHousing puts full-size discs at the
 * far-left and center positions, and drawAspect then fills smaller discs at the same two centres
 * in the aspect's colours. The final drawAspect( Graphics, RouteSegment ) in TypedSignalHead calls
 * this class. It turns any state that is not a CanadianAspect, null included, into ALL.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.CanadianAspect;

public class ClearanceSignal extends TypedSignalHead {

	@Override
	public void drawHousing( Graphics g, boolean bottom ) {
		// SignalHeadBase.drawHousing leaves the colour set to colorBlack, so these two discs are
		// filled black. The radius 2.205 discs that drawAspect paints inside these radius 3.15
		// ones then leave a dark ring 0.945 wide.
		super.drawHousing( g, bottom );
		placeLampFarLeft( g );
		placeLampCenter( g );
	}

	@Override
	public void drawAspect( Graphics g, CanadianAspect aspect ) {
		// Java matches the named cases wherever default sits, so default only catches constants
		// not listed below. A null aspect passed here directly throws NullPointerException.
		switch ( aspect ) {
		default:
			g.setColor( SignalHead.colorWhite );
			placeSmallLampFarLeft( g );
			placeSmallLampCenter( g );
			break;
		case OFF:
			g.setColor( SignalHead.colorWhite );
			placeSmallLampFarLeft( g );
			g.setColor( colorRed );
			placeSmallLampCenter( g );
			break;
		case __OFF:
		case _OFF:
			g.setColor( colorRed );
			placeSmallLampFarLeft( g );
			g.setColor( SignalHead.colorWhite );
			placeSmallLampCenter( g );
			break;
		case TO_OFF:
			g.setColor( colorYellow );
			placeSmallLampFarLeft( g );
			g.setColor( SignalHead.colorWhite );
			placeSmallLampCenter( g );
			break;
		case OFF_MED:
			g.setColor( SignalHead.colorWhite );
			placeSmallLampFarLeft( g );
			g.setColor( colorGreen );
			placeSmallLampCenter( g );
			break;
		case OFF_TO:
			g.setColor( SignalHead.colorWhite );
			placeSmallLampFarLeft( g );
			g.setColor( colorYellow );
			placeSmallLampCenter( g );
			break;
		case ADV_CLR_DIV:
		case CLR_DIV:
		case ADV_CLR_SLW:
		case CLR_SLW:
			g.setColor( colorYellow );
			placeSmallLampFarLeft( g );
			placeSmallLampCenter( g );
			break;
		case ADV_CLR_MED:
		case ADV_CLR_LIM:
		case CLR_MED:
		case CLR_LIM:
			g.setColor( colorYellow );
			placeSmallLampFarLeft( g );
			g.setColor( colorGreen );
			placeSmallLampCenter( g );
			break;
		case MED_CLR:
		case LIM_CLR:
		case SLW_CLR:
		case DIV_CLR:
			g.setColor( colorRed );
			placeSmallLampFarLeft( g );
			g.setColor( colorGreen );
			placeSmallLampCenter( g );
			break;
		case ADV_CLR_STP:
		case CLR_STP:
			g.setColor( colorYellow );
			placeSmallLampFarLeft( g );
			g.setColor( colorRed );
			placeSmallLampCenter( g );
			break;
		case DIV:
		case RES:
		case MED_STP:
		case LIM_STP:
		case SLW_STP:
		case DIV_STP:
			g.setColor( colorRed );
			placeSmallLampFarLeft( g );
			g.setColor( colorYellow );
			placeSmallLampCenter( g );
			break;
		case ALL:
		case CLR:
			g.setColor( colorGreen );
			placeSmallLampFarLeft( g );
			g.setColor( colorRed );
			placeSmallLampCenter( g );
			break;
		case STP:
			g.setColor( colorRed );
			placeSmallLampFarLeft( g );
			placeSmallLampCenter( g );
			break;
		}
	}
}
