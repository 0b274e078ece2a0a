/*
 * Draws a four-lamp head in a rounded housing, with lamp colours chosen from a BaseAspect. The
 * lamps have radius 2.1 and sit in two staggered columns at x = ±2.1. Every branch of
 * drawAspectLamps paints each of the four exactly once, so each aspect repaints all the lamps.
 * drawAspect passes ALL for any state that is not a BaseAspect, null included, so drawAspectLamps
 * never switches on null. The housing and getWidth/getHeight describe the same 10.5 by 16.8 box
 * centred on the origin.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.BaseAspect;
import app.layout.model2.RouteSegment;

public final class GeneralSignal extends SignalHead {
	/**
	 * colorBlack3 holds Color2.RED_240 and colorWhite3 holds Color2.WHITE. Both differ from
	 * SignalHead.colorWhite (Color2.GRAY_32), which fills the lamps that a case gives no other
	 * colour.
	 */
	public static final Color2		colorBlack3;
	public static final Color2		colorGreenLight;
	public static final Color2		colorAmber;
	public static final Color2		colorWhite3;
	static {
		colorBlack3 = Color2.RED_240;
		colorGreenLight = Color2.rgb( 0, 160, 64 );
		colorAmber = Color2.rgb( 0xff, 0xd0, 0x10 );
		colorWhite3 = Color2.WHITE;
	}
	
	/**
	 * A colour is set before each group of placeLamp calls, because the helpers fill with whatever
	 * colour g holds. Some pairs of aspects draw identical pictures: EXPECT_STOP and
	 * PRE_EXPECT_STOP, EXPECT_RESTRICTED and PRE_EXPECT_RESTRICTED, RESTRICTED_EXPECT_STOP and
	 * RESTRICTED_PRE_EXPECT_STOP, and RESTRICTED_EXPECT_RESTRICTED and
	 * RESTRICTED_PRE_EXPECT_RESTRICTED.
	 */
	private void drawAspectLamps( Graphics g, BaseAspect aspect ) {
		switch ( aspect ) {
		case ALL:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			g.setColor( colorAmber );
			this.placeLampRightMid( g );
			this.placeLampLeftMid( g );
			g.setColor( colorBlack3 );
			this.placeLampRightHigh( g );
			break;
		case STOP:
			g.setColor( colorBlack3 );
			this.placeLampRightHigh( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampLeftLow( g );
			this.placeLampRightMid( g );
			this.placeLampLeftMid( g );
			break;
		case EXPECT_STOP:
			g.setColor( colorAmber );
			this.placeLampRightMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampLeftLow( g );
			this.placeLampLeftMid( g );
			this.placeLampRightHigh( g );
			break;
		case GO:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampRightMid( g );
			this.placeLampLeftMid( g );
			this.placeLampRightHigh( g );
			break;
		case EXPECT_GO:
			g.setColor( colorAmber );
			this.placeLampRightMid( g );
			g.setColor( colorBlack3 );
			this.placeLampRightHigh( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampLeftMid( g );
			this.placeLampLeftLow( g );
			break;
		case RESTRICTED:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			g.setColor( colorAmber );
			this.placeLampLeftMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampRightMid( g );
			this.placeLampRightHigh( g );
			break;
		case EXPECT_RESTRICTED:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			this.placeLampRightMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampLeftMid( g );
			this.placeLampRightHigh( g );
			break;
		case RESTRICTED_EXPECT_STOP:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			g.setColor( colorAmber );
			this.placeLampLeftMid( g );
			this.placeLampRightMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampRightHigh( g );
			break;
		case RESTRICTED_EXPECT_RESTRICTED:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			this.placeLampRightMid( g );
			g.setColor( colorAmber );
			this.placeLampLeftMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampRightHigh( g );
			break;
		case PRE_EXPECT_RESTRICTED:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			this.placeLampRightMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampLeftMid( g );
			this.placeLampRightHigh( g );
			break;
		case RESTRICTED_PRE:
			g.setColor( colorAmber );
			this.placeLampLeftMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampLeftLow( g );
			this.placeLampRightMid( g );
			this.placeLampRightHigh( g );
			break;
		case RESTRICTED_PRE_EXPECT_RESTRICTED:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			this.placeLampRightMid( g );
			g.setColor( colorAmber );
			this.placeLampLeftMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampRightHigh( g );
			break;
		case PRE_EXPECT_STOP:
			g.setColor( colorAmber );
			this.placeLampRightMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampLeftLow( g );
			this.placeLampLeftMid( g );
			this.placeLampRightHigh( g );
			break;
		case RESTRICTED_PRE_EXPECT_STOP:
			g.setColor( colorGreenLight );
			this.placeLampLeftLow( g );
			g.setColor( colorAmber );
			this.placeLampLeftMid( g );
			this.placeLampRightMid( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampRightHigh( g );
			break;
		case SIGHT:
			g.setColor( colorWhite3 );
			this.placeLampLeftLow( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampRightMid( g );
			this.placeLampLeftMid( g );
			this.placeLampRightHigh( g );
			break;
		case SHUNT:
			g.setColor( colorWhite3 );
			this.placeLampLeftLow( g );
			g.setColor( colorBlack3 );
			this.placeLampRightHigh( g );
			g.setColor( SignalHead.colorWhite );
			this.placeLampRightMid( g );
			this.placeLampLeftMid( g );
			break;
		// Reached by BaseAspect constants that have no case of their own.
		default:
			g.setColor( SignalHead.colorWhite );
			this.placeLampLeftLow( g );
			this.placeLampRightMid( g );
			this.placeLampLeftMid( g );
			this.placeLampRightHigh( g );
			break;
		}
	}

	/**
	 * The left column's centres are at y = -5.04 and 1.68, the right column's at y = -1.68 and
	 * 5.04. Neighbours across the columns are 3.36 apart vertically and 4.2 horizontally, about
	 * 5.38 between centres. That is more than the 4.2 diameter, so no discs overlap. The outermost
	 * edge, at y = 7.14, stays inside the housing's half height of 8.4.
	 */
	private static final void placeLampRightMid( Graphics g ) {
		g.fillCircle( 2.1, -1.6800000000000002, 2.1 );
	}
	private static final void placeLampLeftLow( Graphics g ) {
		g.fillCircle( -2.1, -5.04, 2.1 );
	}

	private static final void placeLampLeftMid( Graphics g ) {
		g.fillCircle( -2.1, 1.6800000000000002, 2.1 );
	}
	private static final void placeLampRightHigh( Graphics g ) {
		g.fillCircle( 2.1, 5.04, 2.1 );
	}
	
	@Override
	public void drawHousing( Graphics g, boolean bottom ) {
		g.setColor( SignalHead.colorBlack );
		// The rectangle starts at minus half its width and height, so it is centred on the origin
		// like the lamps. When bottom is set, a line is drawn along its lower edge at y = 8.4.
		g.fillRoundRect( -5.25, -8.4, 10.5, 16.8, 4.2 );
		if ( bottom ) g.drawLine( -5.25, 8.4, 5.25, 8.4 );
	}
	
	@Override
	public final void drawAspect( Graphics g, RouteSegment state ) {
		this.drawAspectLamps( g, ( ( state instanceof BaseAspect ) ? ( ( BaseAspect ) state ) : BaseAspect.ALL ) );
	}

	@Override
	public double getWidth() {
		return 10.5d;
	}
	
	@Override
	public double getHeight() {
		return 16.8d;
	}
}
