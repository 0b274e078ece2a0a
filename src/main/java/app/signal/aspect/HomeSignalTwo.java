/*
 * Each aspect is drawn as a set of drawUpper, drawLower, drawLowerAlt and drawUpperAlt calls.
 * States without a case draw nothing, and null throws NullPointerException.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

public final class HomeSignalTwo extends SignalPost {
	@Override
	public void drawAspect( Graphics g, GermanAspect state ) {
		switch ( state ) {
		case ALL:
			this.drawUpper( g );
			this.drawLowerAlt( g );
			this.drawUpperAlt( g );
			break;
		case HP0:
			this.drawLower( g );
			this.drawLowerAlt( g );
			break;
		case HP1:
			this.drawUpper( g );
			this.drawLowerAlt( g );
			break;
		case HP2:
			this.drawUpper( g );
			this.drawUpperAlt( g );
			break;
		}
	}
	
}
