/*
 * Draws a two-lamp head for UsAspect values. drawHousing adds full-size far-left and center lamps
 * to the superclass housing. drawAspect fills small lamps at the far-left and center positions in
 * the aspect's colours.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.UsAspect;

public final class SemaphoreSignal extends IndicatorBase {
	@Override
	public void drawHousing( Graphics g, boolean bottom ) {
		// Nothing here sets a colour, so the two lamps are filled in whatever colour the
		// superclass drawHousing leaves set.
		super.drawHousing( g, bottom );
		placeLampFarLeft( g );
		placeLampCenter( g );
	}
	
	@Override
	public void drawAspect( Graphics g, UsAspect state ) {
		// There is no default branch, so constants without a case draw nothing and a null state
		// throws NullPointerException. APP_RES and RES are the only cases that use colorOff, for
		// the center lamp. ALL and CLR share the same picture: green far-left, red center.
		switch ( state ) {
		case NONE:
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
		case APP_OFF:
			g.setColor( colorYellow );
			placeSmallLampFarLeft( g );
			g.setColor( SignalHead.colorWhite );
			placeSmallLampCenter( g );
			break;
		case APP_DIV:
			g.setColor( colorYellow );
			placeSmallLampFarLeft( g );
			placeSmallLampCenter( g );
			break;
		case APP_ADV:
		case APP_LIM:
			g.setColor( colorYellow );
			placeSmallLampFarLeft( g );
			g.setColor( colorGreen );
			placeSmallLampCenter( g );
			break;
		case DIV_CLR:
		case DIV_CLR_LIM:
			g.setColor( colorRed );
			placeSmallLampFarLeft( g );
			g.setColor( colorGreen );
			placeSmallLampCenter( g );
			break;
		case DIV_ADV_APP:
		case DIV_APP_DIV:
		case DIV_APP:
			g.setColor( colorRed );
			placeSmallLampFarLeft( g );
			g.setColor( colorYellow );
			placeSmallLampCenter( g );
			break;
		case APP_RES:
			g.setColor( colorYellow );
			placeSmallLampFarLeft( g );
			g.setColor( colorOff );
			placeSmallLampCenter( g );
			break;
		case RES:
			g.setColor( colorRed );
			placeSmallLampFarLeft( g );
			g.setColor( colorOff );
			placeSmallLampCenter( g );
			break;
		case ALL:
		case CLR:
			g.setColor( colorGreen );
			placeSmallLampFarLeft( g );
			g.setColor( colorRed );
			placeSmallLampCenter( g );
			break;
		case ADV_APP:
		case APP:
			g.setColor( colorYellow );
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
