/*
 * Draws a three-lamp head for SignalState aspects. The lamps sit on x = 0 at y = -5.04, 0 and 5.04
 * (2.1 times -2.4, 0 and 2.4), each of radius 2.1. They are inside a 7.56 by 16.8 housing centred
 * on the origin, which matches getWidth and getHeight. drawAspect passes ALL for any state that is
 * not a SignalState, null included.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.RouteSegment;
import app.layout.model2.SignalState;

public final class LightSignal extends SignalHead {

	public static final Color2			colorBlack4;
	public static final Color2			colorGreenLight;
	public static final Color2			colorAmber;
	static {
		colorBlack4 = Color2.RED_240;
		colorGreenLight = Color2.rgb( 0, 160, 64 );
		colorAmber = Color2.rgb( 0xfe, 0x9d, 0 );
	}
	
	@Override
	public void drawHousing( Graphics g, boolean bottom ) {
		g.setColor( SignalHead.colorBlack );
		g.fillRoundRect( -3.78, -8.4, 7.56, 16.8, 3.78 );
		if ( bottom ) g.drawLine( -3.78, 8.4, 3.78, 8.4 );
	}
	
	@Override
	public void drawAspect( Graphics g, RouteSegment state ) {
		this.drawAspectLamps( g, ( ( state instanceof SignalState ) ? ( ( SignalState ) state ) : SignalState.ALL ) );
	}
	
	@Override
	public double getWidth() {
		return 7.56;
	}
	
	@Override
	public double getHeight() {
		return 16.8;
	}
	
	/**
	 * This method is public and has no default branch. Constants without a case draw nothing, and
	 * null throws NullPointerException. Each listed case paints all three lamps, filling those
	 * given no aspect colour with SignalHead.colorWhite. SIGHT draws the same picture as
	 * EXPECT_STOP.
	 */
	public void drawAspectLamps( Graphics g, SignalState aspect ) {
		switch ( aspect ) {
		case GO:
			g.setColor( colorGreenLight );
			g.fillCircle( 0, 2.1 * 2.4, 2.1 );
			g.setColor( SignalHead.colorWhite );
			g.fillCircle( 0, 2.1 * -2.4, 2.1 );
			g.fillCircle( 0, 2.1 * 0, 2.1 );
			break;
		case SIGHT:
		case EXPECT_STOP:
			g.setColor( colorAmber );
			g.fillCircle( 0, 2.1 * 0, 2.1 );
			g.setColor( SignalHead.colorWhite );
			g.fillCircle( 0, 2.1 * -2.4, 2.1 );
			g.fillCircle( 0, 2.1 * 2.4, 2.1 );
			break;
		case EXPECT_GO:
			g.setColor( colorBlack4 );
			g.fillCircle( 0, 2.1 * -2.4, 2.1 );
			g.setColor( colorAmber );
			g.fillCircle( 0, 2.1 * 0, 2.1 );
			g.setColor( SignalHead.colorWhite );
			g.fillCircle( 0, 2.1 * 2.4, 2.1 );
			break;
		case STOP:
			g.setColor( colorBlack4 );
			g.fillCircle( 0, 2.1 * -2.4, 2.1 );
			g.setColor( SignalHead.colorWhite );
			g.fillCircle( 0, 2.1 * 0, 2.1 );
			g.fillCircle( 0, 2.1 * 2.4, 2.1 );
			break;
		case ALL:
			g.setColor( colorBlack4 );
			g.fillCircle( 0, 2.1 * -2.4, 2.1 );
			g.setColor( colorAmber );
			g.fillCircle( 0, 2.1 * 0, 2.1 );
			g.setColor( colorGreenLight );
			g.fillCircle( 0, 2.1 * 2.4, 2.1 );
			break;
		case NONE:
			g.setColor( SignalHead.colorWhite );
			g.fillCircle( 0, 2.1 * -2.4, 2.1 );
			g.fillCircle( 0, 2.1 * 0, 2.1 );
			g.fillCircle( 0, 2.1 * 2.4, 2.1 );
			break;
		}
	}
	
}
