/*
 * Three-lamp column painter for FrenchAspect, using the bottom, middle and top discs from
 * FrameBasePainter. Cases that break finish with the top lamp in the colour still set, so ALL ends
 * with a yellow top and the other breaking cases with a white one.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

public final class StyleBPainter extends FrameBasePainter {

    @Override
    public void drawAspect(Graphics g, FrenchAspect aspect) {
        switch (aspect) {
            default:
                g.setColor(SignalHead.colorWhite);
                addNodeBottom(g);
                addNodeMiddle(g);
                break;
            case ALL:
                g.setColor(AbstractRouteSignal.LIME);
                addNodeBottom(g);
                g.setColor(AbstractRouteSignal.RED);
                addNodeMiddle(g);
                g.setColor(AbstractRouteSignal.YELLOW);
                break;
            // A and AC share a yellow top lamp and return after drawing the other two lamps in
            // white.
            case A:
            case AC:
                g.setColor(AbstractRouteSignal.YELLOW);
                addNodeTop(g);
                g.setColor(SignalHead.colorWhite);
                addNodeBottom(g);
                addNodeMiddle(g);
                return;
            // C, CV and S all show only the red middle lamp.
            case C:
            case CV:
            case S:
                g.setColor(AbstractRouteSignal.RED);
                addNodeMiddle(g);
                g.setColor(SignalHead.colorWhite);
                addNodeBottom(g);
                break;
            case VL:
                g.setColor(AbstractRouteSignal.LIME);
                addNodeBottom(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMiddle(g);
                break;
        }
        addNodeTop(g);
    }
}
