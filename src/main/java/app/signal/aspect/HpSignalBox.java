/*
 * Draws a two-lamp signal with a digit grid above the lamps, coloured from SignalAspect3. The
 * lamps sit at y -6.72 and -2.52 in a lower black rectangle. The digit grid is one DigitFont
 * shared by all instances and sits in an upper filled path; drawLamp passes it an EventBus value
 * that picks the pattern.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.SignalAspect3;

/** Signal with digit display. */
public final class HpSignalBox extends SignalColorBase {
	/**
	 * Centred at (0, 2.52) with cell height 0.945, so each cell is 0.42525 wide.
	 */
	private static final LampDrawable lampDrawable = new DigitFont(0.0, 2.520, 0.945);

	@Override
	public final void drawHousing(Graphics gfx, boolean withBar) {
		gfx.setColor(colorBlack);
		gfx.fillRect(-4.2, -10.5, 8.4, 11.445);
		gfx.stroke();
		gfx.moveTo(-4.2, +1.575);
		gfx.lineTo(+4.200, +1.575);
		gfx.lineTo(+4.200, 10.50);
		gfx.lineTo(+0.000, 10.50);
		gfx.quadTo(-4.200, 10.50, -4.200, +6.300);
		gfx.fill();
		gfx.fill();
		gfx.endPath();
	}

	@Override
	public final double getHeight() {
		return 21.000;
	}

	@Override
	public final double getWidth() {
		return 8.400;
	}

	@Override
	public void drawVariant(Graphics gfx, SignalAspect3 aspect) {
		switch (aspect) {
		case ALL:
			gfx.setColor(yellowColor);
			drawFrameHigh(gfx);
			gfx.setColor(greenColor);
			drawFrameLow(gfx);
			gfx.setColor(whiteColor);
			drawLamp(gfx, primaryState());
			break;
		case S217:
			gfx.setColor(greenColor);
			drawFrameLow(gfx);
			gfx.setColor(colorWhite);
			drawFrameHigh(gfx);
			drawLamp(gfx, EventBus.OFF);
			break;
		case S218:
			gfx.setColor(yellowColor);
			drawFrameHigh(gfx);
			gfx.setColor(whiteColor);
			drawLamp(gfx, primaryState());
			gfx.setColor(colorWhite);
			drawFrameLow(gfx);
			return;
		case S219:
			gfx.setColor(yellowColor);
			drawFrameHigh(gfx);
			gfx.setColor(colorWhite);
			drawFrameLow(gfx);
			drawLamp(gfx, EventBus.OFF);
			break;
		default:
			gfx.setColor(colorWhite);
			drawFrameHigh(gfx);
			drawFrameLow(gfx);
			drawLamp(gfx, EventBus.OFF);
			break;
		}
	}

	private static final void drawLamp(Graphics gfx, EventBus lamps) {
		lampDrawable.drawLamps(gfx, lamps);
	}

	private static final void drawFrameLow(Graphics gfx) {
		gfx.fillCircle(0.0, -6.719999943673611, 1.68);
	}

	private static final void drawFrameHigh(Graphics gfx) {
		gfx.fillCircle(0.0, -2.5199999436736107, 1.68);
	}
}
