/*
 * Draws each GermanAspect on a front panel: front and centre lamps, rear lamps, and the shared
 * frontShape character display. Lit lamps are coloured first. The rest are painted in
 * SignalHead.colorWhite, a separate constant from the inherited WHITE. drawHousing draws the
 * canopy and then the display panel, positioned from frontShape's coordinates.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.GermanAspect;

public final class FrontPanelPainter extends PanelPainter {

    @Override
    public void drawAspect(Graphics g, GermanAspect aspect) {
        // Cases that break fall through to drawing the front display with EventBus.OFF. ZS3,
        // KS1_ZS3 and ALL draw it lit from primaryState() and then return, so the display is
        // never drawn twice.
        switch (aspect) {
            default:
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                break;
            case HP0:
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(SignalHead.colorWhite);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                break;
            case HP0_SH1:
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(AbstractColoredSignal.WHITE);
                addRearPair(g);
                g.setColor(SignalHead.colorWhite);
                addNodeCenter(g);
                addRearTriad(g);
                break;
            // addRearPair would also colour the high rear lamp, so only the middle one is lit here
            // and the high one is added in white.
            case HP0_ZS1:
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(AbstractColoredSignal.WHITE);
                addNodeRearMid(g);
                g.setColor(SignalHead.colorWhite);
                addNodeCenter(g);
                addRearTriad(g);
                addNodeRearHigh(g);
                break;
            // Amber goes on all three triad lamps.
            case HP0_ZS7:
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(AMBER);
                addRearTriad(g);
                g.setColor(SignalHead.colorWhite);
                addNodeCenter(g);
                addRearPair(g);
                break;
            case KS1:
                g.setColor(GREEN);
                addNodeCenter(g);
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addRearPair(g);
                addRearTriad(g);
                break;
            case ZS3:
                g.setColor(WHITE);
                drawFrontShape(g, primaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                return;
            case KS1_ZS3:
                g.setColor(GREEN);
                addNodeCenter(g);
                g.setColor(WHITE);
                drawFrontShape(g, primaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addRearPair(g);
                addRearTriad(g);
                return;
            // The inverse of HP0_ZS1: the high rear lamp is lit and the middle one is added in
            // white.
            case KE:
                g.setColor(WHITE);
                addNodeRearHigh(g);
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeCenter(g);
                addRearTriad(g);
                addNodeRearMid(g);
                break;
            // Red front, green centre, a WHITE rear pair and a lit display; only the triad stays
            // in colorWhite.
            case ALL:
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(GREEN);
                addNodeCenter(g);
                g.setColor(WHITE);
                addRearPair(g);
                drawFrontShape(g, primaryState());
                g.setColor(SignalHead.colorWhite);
                addRearTriad(g);
                return;
        }
        // Reached only from cases that break, and each of them ends with SignalHead.colorWhite
        // set.
        drawFrontShape(g, EventBus.OFF);
    }

    @Override
    public void drawHousing(Graphics g, boolean bottom) {
        // The canopy spans y -7.98 to 7.98 and the panel around frontShape spans -16.065 to -7.98,
        // 24.045 in total. Raising by 4.0425 centres that span on the origin, from -12.0225 to
        // 12.0225.
        g.translate(0.0D, 4.0425D);
        drawCanopy(g);
        drawPanel(g, frontShape.getX(), frontShape.getY());
    }

    @Override
    public final double getHeight() {
        return 24.045D;
    }
}
