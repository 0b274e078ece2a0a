/*
 * Draws a tall housing with four lamps in one column and colours them per SignalAspect2. Most
 * cases set the lower three lamps and break, leaving the top lamp to a final call in the last
 * colour set. DANGER paints every lamp itself and returns.
 */
package app.signal.aspect;

import app.layout.model2.SignalAspect2;
import app.draw.Graphics;

/**
 * A signal with four lamps in a column.
 *
 */
public final class SpeedSignalDrawer extends SignalStyle {

	/**
	 * The lamp centres are 4.2 apart, at y -6.3, -2.1, 2.1 and 6.3, with radius 1.68. The outer
	 * lamps therefore stop 1.68 short of the housing's y edges at ±9.66.
	 */
	private static void drawLampBottom(Graphics g) {
		g.fillCircle(0.00000, -6.300000000000001, 1.68000);
	}
	
	private static void drawLampLow(Graphics g) {
		g.fillCircle(0.00000, -2.10000, 1.68000);
	}
	
	private static void drawLampHigh(Graphics g) {
		g.fillCircle(0.00000,  2.10000, 1.68000);
	}
	
	private static void drawLampTop(Graphics g) {
		g.fillCircle(0.00000,  6.300000000000001, 1.68000);
	}

	@Override
	public void drawHousing(Graphics g, boolean twoAspect) {
		
		g.setColor(SignalHead.colorBlack);
		g.fillRoundRect(-4.20, -9.66, 8.40, 19.32, 2.10);
		
		// This line is drawn in the housing black, along the y edge at 9.66.
		if (twoAspect) {
			g.drawLine(-2.52, 9.66, 2.52, 9.66);
		}
		
	}

	@Override
	public double getHeight() {
		return 19.32;
	}

	@Override
	public void drawAspect(Graphics g, SignalAspect2 s) {
		switch (s) {
		case ALL:
			g.setColor(AbstractSpeedSignal.GREEN);
			drawLampLow(g);
			g.setColor(AbstractSpeedSignal.AMBER);
			drawLampBottom(g);
			drawLampHigh(g);
			g.setColor(AbstractSpeedSignal.RED);
			break;
		case ADV_DIVERG:
		case PRE_CAUTION:
			g.setColor(AbstractSpeedSignal.AMBER);
			drawLampBottom(g);
			drawLampHigh(g);
			g.setColor(SignalHead.colorWhite);
			drawLampLow(g);
			break;
		case CAUTION:
		case PRE_DIVERG:
			g.setColor(AbstractSpeedSignal.AMBER);
			drawLampHigh(g);
			g.setColor(SignalHead.colorWhite);
			drawLampBottom(g);
			drawLampLow(g);
			break;
		case CLEAR:
			g.setColor(AbstractSpeedSignal.GREEN);
			drawLampLow(g);
			g.setColor(SignalHead.colorWhite);
			drawLampBottom(g);
			drawLampHigh(g);
			break;
		case DANGER:
			g.setColor(AbstractSpeedSignal.RED);
			drawLampTop(g);
			g.setColor(SignalHead.colorWhite);
			drawLampBottom(g);
			drawLampLow(g);
			drawLampHigh(g);
			return;
		default:
			g.setColor(SignalHead.colorWhite);
			drawLampBottom(g);
			drawLampLow(g);
			drawLampHigh(g);
			break;
		}
		// The top lamp is red for ALL and white for every other case that reaches here; DANGER
		// paints it red itself.
		drawLampTop(g);
	}
	
}
