/*
 * Paints a five-lamp head for each FeedbackAspect on top of a SquareSignalBase housing. Most cases
 * set colours for four lamps and break, leaving the top right lamp to the final call in whatever
 * colour was set last. ALL and FB5A paint the top right lamp themselves and return.
 */
package app.signal.aspect;

import app.layout.model2.FeedbackAspect;
import app.draw.Graphics;

public final class RoutingSignalDrawer extends SquareSignalBase {

	@Override
	public void drawHousing(Graphics g, boolean brightBackground) {
		// The base is drawn in both cases; the lamp bar is added only when the background is
		// bright.
		drawBase(g);
		if (brightBackground) drawLampBar(g);
	}

	@Override
	public void drawSymbol(Graphics g, FeedbackAspect s) {
		switch (s) {
		case ALL:
			g.setColor(SymbolBase.colorOrange);
			drawLampBottomLeft(g);
			drawLampBottomRight(g);
			drawLampTopRight(g);
			g.setColor(SymbolBase.colorGreen);
			drawLampCentreRight(g);
			drawLampTopLeft(g);
			return;
		case FB1A:
			g.setColor(SymbolBase.colorGreen);
			drawLampCentreRight(g);
			drawLampTopLeft(g);
			g.setColor(SignalHead.colorWhite);
			drawLampBottomLeft(g);
			drawLampBottomRight(g);
			break;
		case FB2A:
			g.setColor(SymbolBase.colorOrange);
			drawLampBottomLeft(g);
			g.setColor(SymbolBase.colorGreen);
			drawLampCentreRight(g);
			g.setColor(SignalHead.colorWhite);
			drawLampBottomRight(g);
			drawLampTopLeft(g);
			break;
		case FB3A:
			g.setColor(SymbolBase.colorOrange);
			drawLampBottomLeft(g);
			g.setColor(SymbolBase.colorGreen);
			drawLampCentreRight(g);
			drawLampTopLeft(g);
			g.setColor(SignalHead.colorWhite);
			drawLampBottomRight(g);
			break;
		case FB5A:
			g.setColor(SymbolBase.colorOrange);
			drawLampTopRight(g);
			g.setColor(SymbolBase.colorGreen);
			drawLampCentreRight(g);
			drawLampTopLeft(g);
			g.setColor(SignalHead.colorWhite);
			drawLampBottomLeft(g);
			drawLampBottomRight(g);
			return;
		case WARN:
			g.setColor(SymbolBase.colorOrange);
			drawLampBottomLeft(g);
			drawLampBottomRight(g);
			g.setColor(SignalHead.colorWhite);
			drawLampCentreRight(g);
			drawLampTopLeft(g);
			break;
		default:
			g.setColor(SignalHead.colorWhite);
			drawLampBottomLeft(g);
			drawLampBottomRight(g);
			drawLampCentreRight(g);
			drawLampTopLeft(g);
			break;
		}
		// Every case that reaches here last set SignalHead.colorWhite. So the top right lamp is
		// white for FB1A, FB2A, FB3A, WARN and the default, and orange only for ALL and FB5A.
		drawLampTopRight(g);
	}

}
