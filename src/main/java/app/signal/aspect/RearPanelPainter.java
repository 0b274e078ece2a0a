/*
 * Draws each GermanAspect on the rear panel: left and right main lamps, low and high rear lamps,
 * and the shared rearShape display. Lit lamps are coloured first. The rest use
 * SignalHead.colorWhite, a separate constant from the inherited WHITE.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.GermanAspect;

public final class RearPanelPainter extends PanelPainter {

    @Override
    public void drawAspect(Graphics g, GermanAspect aspect) {
        // Cases that break fall through to drawing the rear display with EventBus.OFF. ALL, ZS3V
        // and KS1_ZS3V draw it AMBER from secondaryState() and then return, so it is drawn
        // once.
        switch (aspect) {
            default:
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeLeft(g);
                addNodeRight(g);
                addNodeRearHigh(g);
                break;
            // Amber stays set for the right lamp after the display, and the two rear lamps use
            // WHITE rather than colorWhite.
            case ALL:
                g.setColor(GREEN);
                addNodeLeft(g);
                g.setColor(AMBER);
                drawRearShape(g, secondaryState());
                addNodeRight(g);
                g.setColor(WHITE);
                addNodeRearLow(g);
                addNodeRearHigh(g);
                return;
            case KE:
                g.setColor(WHITE);
                addNodeRearHigh(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeLeft(g);
                addNodeRight(g);
                break;
            case KS1:
                g.setColor(GREEN);
                addNodeLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRight(g);
                addNodeRearLow(g);
                addNodeRearHigh(g);
                break;
            // Only the right lamp turns amber; the display stays off.
            case KS2:
                g.setColor(AMBER);
                addNodeRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeLeft(g);
                addNodeRearLow(g);
                addNodeRearHigh(g);
                break;
            case ZS3V:
                g.setColor(AMBER);
                drawRearShape(g, secondaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeLeft(g);
                addNodeRight(g);
                addNodeRearLow(g);
                addNodeRearHigh(g);
                return;
            case KS1_ZS3V:
                g.setColor(GREEN);
                addNodeLeft(g);
                g.setColor(AMBER);
                drawRearShape(g, secondaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeRight(g);
                addNodeRearLow(g);
                addNodeRearHigh(g);
                return;
        }
        // Every case that breaks ends with SignalHead.colorWhite set before this call.
        drawRearShape(g, EventBus.OFF);
    }

    @Override
    public void drawHousing(Graphics g, boolean bottom) {
        // Mirror of the front housing. rearShape places the panel at y 7.98 to 16.065, above the
        // canopy's -7.98 to 7.98, giving 24.045 in total; lowering by 4.0425 centres that span on
        // the origin.
        g.translate(0.0D, -4.0425D);
        drawCanopy(g);
        drawPanel(g, rearShape.getX(), rearShape.getY());
    }

    @Override
    public final double getHeight() {
        return 24.045D;
    }
}
