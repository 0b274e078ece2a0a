/*
 * Draws a two-lamp housing and fills the left and right lamps in colours chosen per FrenchAspect;
 * its reported size matches the housing rectangle.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

/**
 * Draws a signal with two lamps side by side.
 *
 */
public final class ShortSignalDrawer extends AbstractRouteSignal {

	/**
	 * The lamps sit 2.205 either side of the origin with radius 1.47. That leaves 1.47 between
	 * their edges and 1.764 to the housing's side edge at 5.439.
	 */
	private static void drawLampLeft(Graphics g) {
		g.fillCircle(-2.205, 0, 1.4700000000000002);
	}
	
	private static void drawLampRight(Graphics g) {
		g.fillCircle( 2.205, 0, 1.4700000000000002);
	}

	@Override
	public void drawHousing(Graphics g, boolean colourLampsClear) {
		
		g.setColor(SignalHead.colorBlack);
		g.fillRoundRect(-5.439000000000001, -3.234000000000001, 10.878000000000002, 6.468000000000002, 5.880000000000001);
		
		// This line is stroked in black, since UNLIT is set only afterwards; it runs along the
		// housing's y edge at 3.234.
		if (colourLampsClear) {
			g.drawLine(-3.234000000000001, 3.234000000000001, 3.234000000000001, 3.234000000000001);
		}
		
		g.setColor(UNLIT);
		g.drawRoundRect(-5.439000000000001, -3.234000000000001, 10.878000000000002, 6.468000000000002, 5.880000000000001);
		
	}
	
	/**
	 * This must match the height of 6.468 used for the housing above, just as the width matches
	 * 10.878.
	 */
	@Override
	public double getHeight() {
		return 6.468000000000002;
	}
	
	@Override
	public double getWidth() {
		return 10.878000000000002;
	}

	@Override
	public void drawAspect(Graphics g, FrenchAspect s) {
		switch(s) {
		case ALL:
			g.setColor(BLANK);
			drawLampLeft(g);
			g.setColor(PURPLE);
			drawLampRight(g);
			break;
		case J:
			g.setColor(BLANK);
			drawLampLeft(g);
			g.setColor(SignalHead.colorWhite);
			drawLampRight(g);
			break;
		case S: // FALL THROUGH
		case C: // FALL THROUGH
		case CV:
			g.setColor(PURPLE);
			drawLampRight(g);
			g.setColor(SignalHead.colorWhite);
			drawLampLeft(g);
			break;
		default:
			g.setColor(SignalHead.colorWhite);
			drawLampLeft(g);
			drawLampRight(g);
			break;
		}
	}

}
