package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.GermanAspect;

/**
 * Rear-facing panel head using the left, right, rear low and rear high positions, plus the rear
 * character display.
 */
public final class RearPanelPainter extends PanelPainter {

    @Override
    public void drawAspect(Graphics paramGraphics, GermanAspect paramGermanAspect) {
        // Cases that break fall through to drawing the rear display with EventBus.OFF. ALL, ZS3V
        // and KS1_ZS3V draw it AMBER from secondaryState() and then return, so it is drawn
        // once.
        switch (paramGermanAspect) {
            default:
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeRearLow(paramGraphics);
                addNodeLeft(paramGraphics);
                addNodeRight(paramGraphics);
                addNodeRearHigh(paramGraphics);
                break;
            case ALL:
                paramGraphics.setColor(GREEN);
                addNodeLeft(paramGraphics);
                paramGraphics.setColor(AMBER);
                // AMBER, set once, serves both the rear display and the right lamp.
                drawRearShape(paramGraphics, secondaryState());
                addNodeRight(paramGraphics);
                paramGraphics.setColor(WHITE);
                addNodeRearLow(paramGraphics);
                addNodeRearHigh(paramGraphics);
                return;
            case KE:
                // KE lights the rear high lamp WHITE, as FrontPanelPainter does for KE.
                paramGraphics.setColor(WHITE);
                addNodeRearHigh(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeRearLow(paramGraphics);
                addNodeLeft(paramGraphics);
                addNodeRight(paramGraphics);
                break;
            case KS1:
                paramGraphics.setColor(GREEN);
                addNodeLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeRight(paramGraphics);
                addNodeRearLow(paramGraphics);
                addNodeRearHigh(paramGraphics);
                break;
            case KS2:
                paramGraphics.setColor(AMBER);
                addNodeRight(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeLeft(paramGraphics);
                addNodeRearLow(paramGraphics);
                addNodeRearHigh(paramGraphics);
                break;
            case ZS3V:
                paramGraphics.setColor(AMBER);
                drawRearShape(paramGraphics, secondaryState());
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeLeft(paramGraphics);
                addNodeRight(paramGraphics);
                addNodeRearLow(paramGraphics);
                addNodeRearHigh(paramGraphics);
                return;
            case KS1_ZS3V:
                paramGraphics.setColor(GREEN);
                addNodeLeft(paramGraphics);
                paramGraphics.setColor(AMBER);
                drawRearShape(paramGraphics, secondaryState());
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeRight(paramGraphics);
                addNodeRearLow(paramGraphics);
                addNodeRearHigh(paramGraphics);
                return;
        }
        drawRearShape(paramGraphics, EventBus.OFF);
    }

    @Override
    public void drawHousing(Graphics paramGraphics, boolean paramBoolean) {
        // The negative of FrontPanelPainter's 4.0425 shear.
        paramGraphics.translate(0.0D, -4.0425D);
        drawCanopy(paramGraphics);
        // The frame is placed around the rear display and starts at the canopy edge, y 7.98.
        drawPanel(paramGraphics, rearShape.getX(), rearShape.getY());
    }

    @Override
    public final double getHeight() {
        return 24.045D;
    }
}
