package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

/**
 * Three-lamp head. Every path fills the bottom, middle and top positions once.
 */
public final class StyleBPainter extends FrameBasePainter {

    @Override
    public void drawAspect(Graphics paramGraphics, FrenchAspect paramFrenchAspect) {
        // Cases that break leave the top lamp to the call after the switch, in the colour set
        // last. That is yellow for ALL and the default colour for C, CV, S, VL and the default
        // case. A and AC draw the top lamp yellow themselves and return.
        switch (paramFrenchAspect) {
            default:
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeBottom(paramGraphics);
                addNodeMiddle(paramGraphics);
                break;
            case ALL:
                paramGraphics.setColor(AbstractRouteSignal.LIME);
                addNodeBottom(paramGraphics);
                paramGraphics.setColor(AbstractRouteSignal.RED);
                addNodeMiddle(paramGraphics);
                paramGraphics.setColor(AbstractRouteSignal.YELLOW);
                break;
            case A:
            case AC:
                paramGraphics.setColor(AbstractRouteSignal.YELLOW);
                addNodeTop(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeBottom(paramGraphics);
                addNodeMiddle(paramGraphics);
                return;
            case C:
            case CV:
            case S:
                paramGraphics.setColor(AbstractRouteSignal.RED);
                addNodeMiddle(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeBottom(paramGraphics);
                break;
            case VL:
                paramGraphics.setColor(AbstractRouteSignal.LIME);
                addNodeBottom(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeMiddle(paramGraphics);
                break;
        }
        addNodeTop(paramGraphics);
    }
}
