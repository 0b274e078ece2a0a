/*
 * ALL has no break, so it draws the lower part and then falls into HP1's upper. States without a
 * case draw nothing.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

public final class HomeSignalOne extends SignalPost {
	
	@Override
	public void drawAspect( Graphics g, GermanAspect state ) {
		switch ( state ) {
		case ALL:
			this.drawLower( g );
		case HP1:
			this.drawUpper( g );
			break;
		case HP0:
			this.drawLower( g );
			break;
		}
	}
	
}
