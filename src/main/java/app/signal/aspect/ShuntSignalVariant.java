/*
 * Paints two lamps, bottom and top, for a FrenchAspect using the FrameBasePainter helpers. The top
 * lamp is drawn after the switch in the color last set, except for A and AC, which draw it yellow
 * and return.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

public final class ShuntSignalVariant extends FrameBasePainter {

    @Override
    public void drawAspect(Graphics g, FrenchAspect state) {
        // VL leaves the top lamp white, ALL makes it yellow, and unlisted aspects make both lamps
        // white.
        switch (state) {
            case A, AC -> {
                g.setColor(AbstractRouteSignal.YELLOW);
                FrameBasePainter.addNodeTop(g);
                g.setColor(SignalHead.colorWhite);
                FrameBasePainter.addNodeBottom(g);
                return;
            }
            case VL -> {
                g.setColor(AbstractRouteSignal.LIME);
                FrameBasePainter.addNodeBottom(g);
                g.setColor(SignalHead.colorWhite);
            }
            case ALL -> {
                g.setColor(AbstractRouteSignal.LIME);
                FrameBasePainter.addNodeBottom(g);
                g.setColor(AbstractRouteSignal.YELLOW);
            }
            default -> {
                g.setColor(SignalHead.colorWhite);
                FrameBasePainter.addNodeBottom(g);
            }
        }
        FrameBasePainter.addNodeTop(g);
    }
}
