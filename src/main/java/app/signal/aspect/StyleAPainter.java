package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

/**
 * Two-lamp head using only the bottom and top positions. SignalHead.colorWhite is the colour every
 * lamp gets in the default case.
 */
public final class StyleAPainter extends FrameBasePainter {

    @Override
    public void drawAspect(Graphics paramGraphics, FrenchAspect paramFrenchAspect) {
        // Cases that break leave the top lamp to the call after the switch, which draws it in the
        // colour set last: red for ALL, plain for the rest. S draws both lamps itself and returns.
        switch (paramFrenchAspect) {
            default:
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeBottom(paramGraphics);
                break;
            case ALL:
                paramGraphics.setColor(AbstractRouteSignal.LIME);
                addNodeBottom(paramGraphics);
                paramGraphics.setColor(AbstractRouteSignal.RED);
                break;
            case S:
                paramGraphics.setColor(AbstractRouteSignal.RED);
                addNodeTop(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeBottom(paramGraphics);
                return;
            case VL:
                paramGraphics.setColor(AbstractRouteSignal.LIME);
                addNodeBottom(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                break;
        }
        addNodeTop(paramGraphics);
    }
}
