/*
 * Lights two lamps per FrenchAspect with FrameBasePainter's node helpers. S, C and CV paint both
 * lamps and return; the other branches leave the top lamp to the final call.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

/**
 * Signals with two lamps showing {@link FrenchAspect}s.
 *
 */
public final class ShortRouteSignalDrawer extends FrameBasePainter {
	
	@Override
	public void drawAspect(Graphics g, FrenchAspect s) {
		switch(s) {
		default:
			g.setColor(SignalHead.colorWhite);
			addNodeBottom(g);
			break;
		case ALL:
			g.setColor(BLANK);
			addNodeBottom(g);
			g.setColor(PURPLE);
			break;
		case J:
			g.setColor(BLANK);
			addNodeBottom(g);
			g.setColor(SignalHead.colorWhite);
			break;
		case S: // FALL THROUGH
		case C: // FALL THROUGH
		case CV:
			g.setColor(PURPLE);
			addNodeTop(g);
			g.setColor(SignalHead.colorWhite);
			addNodeBottom(g);
			return;
		}
		// The top lamp is therefore purple for ALL, and white for J and the default.
		addNodeTop(g);
	}

}
