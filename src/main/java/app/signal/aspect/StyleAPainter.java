/*
 * Two-lamp column painter for FrenchAspect. Cases that break add the top lamp in the colour left
 * set: white for default, red for ALL and white for VL. S draws a red top and a white bottom
 * itself and returns.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

public final class StyleAPainter extends FrameBasePainter {

    @Override
    public void drawAspect(Graphics g, FrenchAspect aspect) {
        switch (aspect) {
            default:
                g.setColor(SignalHead.colorWhite);
                addNodeBottom(g);
                break;
            case ALL:
                g.setColor(AbstractRouteSignal.LIME);
                addNodeBottom(g);
                g.setColor(AbstractRouteSignal.RED);
                break;
            case S:
                g.setColor(AbstractRouteSignal.RED);
                addNodeTop(g);
                g.setColor(SignalHead.colorWhite);
                addNodeBottom(g);
                return;
            case VL:
                g.setColor(AbstractRouteSignal.LIME);
                addNodeBottom(g);
                g.setColor(SignalHead.colorWhite);
                break;
        }
        addNodeTop(g);
    }
}
