package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.GermanAspect;

/**
 * Front-facing panel head. Every aspect fills the front, centre, rear pair and rear triad
 * positions, and draws the front character display once.
 */
public final class FrontPanelPainter extends PanelPainter {

    @Override
    public void drawAspect(Graphics paramGraphics, GermanAspect paramGermanAspect) {
        // Cases that break fall through to drawing the front display with EventBus.OFF. ZS3,
        // KS1_ZS3 and ALL draw it lit from primaryState() and then return, so the display is
        // never drawn twice.
        switch (paramGermanAspect) {
            default:
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeFront(paramGraphics);
                addNodeCenter(paramGraphics);
                addRearPair(paramGraphics);
                addRearTriad(paramGraphics);
                break;
            case HP0:
                paramGraphics.setColor(RED);
                addNodeFront(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeCenter(paramGraphics);
                addRearPair(paramGraphics);
                addRearTriad(paramGraphics);
                break;
            case HP0_SH1:
                paramGraphics.setColor(RED);
                addNodeFront(paramGraphics);
                // WHITE is the lit colour. SignalHead.colorWhite is the colour every lamp gets in
                // the default case.
                paramGraphics.setColor(AbstractColoredSignal.WHITE);
                addRearPair(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeCenter(paramGraphics);
                addRearTriad(paramGraphics);
                break;
            case HP0_ZS1:
                paramGraphics.setColor(RED);
                addNodeFront(paramGraphics);
                paramGraphics.setColor(AbstractColoredSignal.WHITE);
                // HP0_ZS1 lights only the rear mid lamp, so the rear pair is split here. Its high
                // lamp is drawn separately below in the default colour.
                addNodeRearMid(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeCenter(paramGraphics);
                addRearTriad(paramGraphics);
                addNodeRearHigh(paramGraphics);
                break;
            case HP0_ZS7:
                paramGraphics.setColor(RED);
                addNodeFront(paramGraphics);
                // HP0_ZS7 lights the three-lamp triad and leaves the rear pair in the default
                // colour.
                paramGraphics.setColor(AMBER);
                addRearTriad(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeCenter(paramGraphics);
                addRearPair(paramGraphics);
                break;
            case KS1:
                paramGraphics.setColor(GREEN);
                addNodeCenter(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeFront(paramGraphics);
                addRearPair(paramGraphics);
                addRearTriad(paramGraphics);
                break;
            case ZS3:
                paramGraphics.setColor(WHITE);
                drawFrontShape(paramGraphics, primaryState());
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeFront(paramGraphics);
                addNodeCenter(paramGraphics);
                addRearPair(paramGraphics);
                addRearTriad(paramGraphics);
                return;
            case KS1_ZS3:
                paramGraphics.setColor(GREEN);
                addNodeCenter(paramGraphics);
                paramGraphics.setColor(WHITE);
                // The display takes WHITE, set just above. GREEN was used only for the centre
                // lamp.
                drawFrontShape(paramGraphics, primaryState());
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeFront(paramGraphics);
                addRearPair(paramGraphics);
                addRearTriad(paramGraphics);
                return;
            case KE:
                paramGraphics.setColor(WHITE);
                addNodeRearHigh(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeFront(paramGraphics);
                addNodeCenter(paramGraphics);
                addRearTriad(paramGraphics);
                addNodeRearMid(paramGraphics);
                break;
            case ALL:
                paramGraphics.setColor(RED);
                addNodeFront(paramGraphics);
                paramGraphics.setColor(GREEN);
                addNodeCenter(paramGraphics);
                paramGraphics.setColor(WHITE);
                addRearPair(paramGraphics);
                // ALL sets WHITE once and uses it for both the rear pair and the lit display.
                drawFrontShape(paramGraphics, primaryState());
                paramGraphics.setColor(SignalHead.colorWhite);
                addRearTriad(paramGraphics);
                return;
        }
        drawFrontShape(paramGraphics, EventBus.OFF);
    }

    @Override
    public void drawHousing(Graphics paramGraphics, boolean paramBoolean) {
        // This shear is the negative of RearPanelPainter's -4.0425.
        paramGraphics.translate(0.0D, 4.0425D);
        drawCanopy(paramGraphics);
        // The frame goes around the front display. At frontShape (0, -15.33), drawPanel spans y
        // -16.065 to -7.98, meeting the canopy edge.
        drawPanel(paramGraphics, frontShape.getX(), frontShape.getY());
    }

    @Override
    public final double getHeight() {
        // Same height as RearPanelPainter.
        return 24.045D;
    }
}
