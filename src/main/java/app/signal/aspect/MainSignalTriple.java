/*
 * Paints a main signal head for a GermanAspect, with lamps plus a front and a rear indicator
 * shape. drawHousing draws a canopy and then a panel at the positions of the shared static
 * frontShape and rearShape. drawAspect sets colors and calls lamp helpers for the aspect. It
 * passes drawFrontShape primaryState() or drawRearShape secondaryState() only for ALL or when the
 * aspect includes the matching ZS3 or ZS3V part; otherwise each shape is drawn with EventBus.OFF.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.GermanAspect;

public class MainSignalTriple extends PanelPainter {

    /**
     * darkRing is not used. The canopy is drawn first, so both panels are painted after it.
     */
    @Override
    public void drawHousing(Graphics g, boolean darkRing) {
        drawCanopy(g);
        // Panel positions are read from each shape's getX and getY on every call rather than
        // stored here.
        LampDrawable ptA = PanelPainter.frontShape;
        drawPanel(g, ptA.getX(), ptA.getY());
        LampDrawable ptB = PanelPainter.rearShape;
        drawPanel(g, ptB.getX(), ptB.getY());
    }

    /**
     * Fixed at 32.13; getWidth is not overridden in this class.
     */
    @Override
    public final double getHeight() {
        return 32.13;
    }

    /**
     * Every branch calls drawFrontShape and drawRearShape exactly once each and draws the lamps it
     * does not highlight in SignalHead.colorWhite. That is a separate constant from the WHITE used
     * for lit white lamps and shapes. Most branches make the same six lamp calls (rear low, front,
     * right, center, rear pair, rear triad). HP0_ZS1 and KE replace the rear pair with separate
     * rear mid and rear high calls. A null state throws at the switch.
     */
    @Override
    public void drawAspect(Graphics g, GermanAspect state) {
        switch (state) {
            // HP0, KS1 and KS2 each light one lamp (red front, green right, amber center), with
            // both shapes OFF.
            case HP0 -> {
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeRight(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
                drawRearShape(g, EventBus.OFF);
            }
            case KS1 -> {
                g.setColor(GREEN);
                addNodeRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
                drawRearShape(g, EventBus.OFF);
            }
            case KS2 -> {
                g.setColor(AMBER);
                addNodeCenter(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeRight(g);
                addRearPair(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
                drawRearShape(g, EventBus.OFF);
            }
            // The _ZS3 variants add the front shape in WHITE showing primaryState(), drawn before
            // the lamps. The rear shape stays OFF and is drawn last under SignalHead.colorWhite.
            case KS1_ZS3 -> {
                g.setColor(WHITE);
                drawFrontShape(g, primaryState());
                g.setColor(GREEN);
                addNodeRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                drawRearShape(g, EventBus.OFF);
            }
            case KS2_ZS3 -> {
                g.setColor(WHITE);
                drawFrontShape(g, primaryState());
                g.setColor(AMBER);
                addNodeCenter(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeRight(g);
                addRearPair(g);
                addRearTriad(g);
                drawRearShape(g, EventBus.OFF);
            }
            // A ZS3V part lights the rear shape in AMBER with secondaryState(). drawRearShape is
            // called right after its setColor, so the amber applies to the shape and not to a
            // lamp.
            case KS1_ZS3V -> {
                g.setColor(GREEN);
                addNodeRight(g);
                g.setColor(AMBER);
                drawRearShape(g, secondaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
            }
            case KS1_ZS3_ZS3V -> {
                g.setColor(WHITE);
                drawFrontShape(g, primaryState());
                g.setColor(GREEN);
                addNodeRight(g);
                g.setColor(AMBER);
                drawRearShape(g, secondaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
            }
            // HP0_SH1, HP0_ZS7 and HP0_ZS1 keep HP0's red front and add one more lit group: the
            // rear pair in WHITE, the rear triad in AMBER, or the rear mid lamp in WHITE.
            case HP0_SH1 -> {
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(WHITE);
                addRearPair(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeRight(g);
                addNodeCenter(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
                drawRearShape(g, EventBus.OFF);
            }
            case HP0_ZS7 -> {
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(AMBER);
                addRearTriad(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeRight(g);
                addNodeCenter(g);
                addRearPair(g);
                drawFrontShape(g, EventBus.OFF);
                drawRearShape(g, EventBus.OFF);
            }
            case HP0_ZS1 -> {
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(WHITE);
                addNodeRearMid(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeRight(g);
                addNodeCenter(g);
                addNodeRearHigh(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
                drawRearShape(g, EventBus.OFF);
            }
            // ZS3, ZS3V and ZS3_ZS3V light no lamp and show only the shapes: the front with
            // primaryState() and the rear with secondaryState().
            case ZS3 -> {
                g.setColor(WHITE);
                drawFrontShape(g, primaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeRight(g);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                drawRearShape(g, EventBus.OFF);
            }
            case ZS3V -> {
                g.setColor(AMBER);
                drawRearShape(g, secondaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeRight(g);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
            }
            case ZS3_ZS3V -> {
                g.setColor(WHITE);
                drawFrontShape(g, primaryState());
                g.setColor(AMBER);
                drawRearShape(g, secondaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeRight(g);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
            }
            // KE lights only the rear high lamp in WHITE, with both shapes OFF.
            case KE -> {
                g.setColor(WHITE);
                addNodeRearHigh(g);
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeRight(g);
                addNodeCenter(g);
                addNodeRearMid(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
                drawRearShape(g, EventBus.OFF);
            }
            // Lights the red, green and amber lamps and the white rear pair, and shows both shapes
            // with their states. The rear shape is drawn under AMBER and the front under WHITE
            // because each call follows the matching setColor.
            case ALL -> {
                g.setColor(RED);
                addNodeFront(g);
                g.setColor(GREEN);
                addNodeRight(g);
                g.setColor(AMBER);
                addNodeCenter(g);
                drawRearShape(g, secondaryState());
                g.setColor(WHITE);
                addRearPair(g);
                drawFrontShape(g, primaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addRearTriad(g);
            }
            // Any unlisted aspect draws the six usual lamps in SignalHead.colorWhite and both
            // shapes OFF.
            default -> {
                g.setColor(SignalHead.colorWhite);
                addNodeRearLow(g);
                addNodeFront(g);
                addNodeRight(g);
                addNodeCenter(g);
                addRearPair(g);
                addRearTriad(g);
                drawFrontShape(g, EventBus.OFF);
                drawRearShape(g, EventBus.OFF);
            }
        }
    }

}
