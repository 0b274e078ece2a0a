/*
 * Draws a signal whose body is one closed path, symmetric about x = 0, filled in black. Four
 * fixed-position circles (left, right, bottom, top) are drawn on the body. drawVariant sets a
 * color before each circle, so every circle takes the color set just before it. In dark theme,
 * drawHousing adds a bar above the body.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.SignalAspect3;

public final class SideLayoutPainter extends SignalColorBase {

	/**
	 * This diagonal offset is about 1.930, and the other constants derive from it. HALF_WIDTH is
	 * about 0.965, RIGHT_X about 5.290, LEFT_X about -3.610, RIGHT_TOP_Y about 0.715 and
	 * RIGHT_BOTTOM_Y about -0.250. LEFT_X is used as a y coordinate in the path.
	 */
	private final static double LEFT_TOP_Y = Math.sqrt(2.0) * 2.73 * 0.5;
	private final static double HALF_WIDTH = 0.5 * LEFT_TOP_Y;
	private final static double RIGHT_X = 3.36 + LEFT_TOP_Y;
	private final static double LEFT_X = -1.68 - LEFT_TOP_Y;
	private final static double RIGHT_TOP_Y = 1.68 - HALF_WIDTH;
	private final static double RIGHT_BOTTOM_Y = 1.68 - LEFT_TOP_Y;

	private static final void drawBottomWheel(Graphics g) {
		g.fillCircle(0.0, -1.68, 1.89);
	}

	private static final void drawTopWheel(Graphics g) {
		g.fillCircle(0.0, 1.68, 1.89);
	}

	private static final void drawRightWheel(Graphics g) {
		g.fillCircle(3.36, 1.68, 1.89);
	}

	private static final void drawLeftWheel(Graphics g) {
		g.fillCircle(-3.36, 1.68, 1.89);
	}

	public SideLayoutPainter() {
		super();
	}

	@Override
	public final void drawHousing(Graphics g, boolean darkTheme) {
		g.setColor(colorBlack);
		g.stroke();
		// The path starts at the top-left (-3.36, 4.515) and rounds the left end. It runs
		// diagonally down to the bottom tip (0, -4.515), then up the mirrored right side to (3.36,
		// 4.515). Each right-hand point negates the x of a left-hand one.
		g.moveTo(-3.36, 4.515);
		g.quadTo(-6.09, 4.515, -6.09, 1.68);
		g.quadTo(-6.09, RIGHT_TOP_Y, -RIGHT_X, RIGHT_BOTTOM_Y);
		g.lineTo(-LEFT_TOP_Y, LEFT_X);
		g.quadTo(-HALF_WIDTH, -4.515, 0.0, -4.515);
		g.quadTo(HALF_WIDTH, -4.515, LEFT_TOP_Y, LEFT_X);
		g.lineTo(RIGHT_X, RIGHT_BOTTOM_Y);
		g.quadTo(6.09, RIGHT_TOP_Y, 6.09, 1.68);
		g.quadTo(6.09, 4.515, 3.36, 4.515);
		g.fill();
		g.fill();
		g.stroke();

		// No setColor runs before this rectangle, so it is still black. It is 2.94 wide, centred
		// on x = 0, and starts at the body's top edge, y = 4.515.
		if (darkTheme) {
			g.fillRect(-1.4700000000000002, 4.515, 2.9400000000000004, 1.4700000000000002);
		}
	}

	@Override
	public final double getHeight() {
		return 9.03;
	}

	@Override
	public final double getWidth() {
		return 12.18;
	}

	@Override
	public void drawVariant(Graphics g, SignalAspect3 aspect) {
		// Every case ends in break, so the default's place among the cases does not matter.
		// Aspects not listed draw the left, right and bottom circles in colorWhite. Only S216
		// draws the top circle, and it uses whiteColor, a field distinct from colorWhite.
		switch (aspect) {
		case ALL:
			g.setColor(redColor);
			drawLeftWheel(g);
			g.setColor(yellowColor);
			drawRightWheel(g);
			g.setColor(greenColor);
			drawBottomWheel(g);
			break;
		case S201:
			g.setColor(greenColor);
			drawBottomWheel(g);
			g.setColor(colorWhite);
			drawRightWheel(g);
			drawLeftWheel(g);
			break;
		default:
			g.setColor(colorWhite);
			drawLeftWheel(g);
			drawRightWheel(g);
			drawBottomWheel(g);
			break;
		case S215:
		case S725B:
			g.setColor(redColor);
			drawLeftWheel(g);
			g.setColor(colorWhite);
			drawBottomWheel(g);
			drawRightWheel(g);
			break;
		case S206:
		case S206B:
			g.setColor(greenColor);
			drawBottomWheel(g);
			g.setColor(colorWhite);
			drawRightWheel(g);
			drawLeftWheel(g);
			break;

		case S214:
		case S212:
			g.setColor(yellowColor);
			drawRightWheel(g);
			g.setColor(colorWhite);
			drawBottomWheel(g);
			drawLeftWheel(g);
			break;
		case S216:
			g.setColor(whiteColor);
			drawTopWheel(g);
			break;
		}
	}

}
