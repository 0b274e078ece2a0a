/*
 * Draws a two-lamp rectangular signal: the shared bottom bar serves as the housing, with
 * lower-left and lower-right lamps coloured by GermanAspect.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

public final class HlSignal extends RectSignalBase {
	@Override
	public final void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(SignalHead.colorBlack);
		drawBottomBar(gfx);
		if (withBar) {
			gfx.drawLine(-4.620, +8.400, 4.620, +8.400);
		}
	}

	@Override
	public final double getHeight() {
		return 16.800;
	}

	@Override
	public void drawAspect(Graphics gfx, GermanAspect aspect) {
		switch (aspect) {
		case ALL:
			gfx.setColor(GREEN);
			drawLowerRightPoint(gfx);
			gfx.setColor(AMBER);
			break;
		case HL1:
		case HL4:
			gfx.setColor(GREEN);
			drawLowerRightPoint(gfx);
			gfx.setColor(colorWhite);
			break;
		case HL7:
		case HL10:
			gfx.setColor(AMBER);
			drawLowerLeftPoint(gfx);
			gfx.setColor(colorWhite);
			drawLowerRightPoint(gfx);
			return;
		default:
			gfx.setColor(colorWhite);
			drawLowerRightPoint(gfx);
			break;
		}
		drawLowerLeftPoint(gfx);
	}
}
