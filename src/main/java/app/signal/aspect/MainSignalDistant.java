/*
 * Paints a main signal head with three lamps (front, front-left, front-right) and a hub for a
 * FeedbackAspect. drawHousing paints the base and a circle mark and does not use withLine.
 * drawSymbol colors the lamps for the given aspect and passes drawHub either a fixed EventBus
 * value or the head's primaryState() or secondaryState(). Lamps that a branch does not highlight
 * are drawn in SignalHead.colorWhite.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.FeedbackAspect;

public final class MainSignalDistant extends WheelPainter {

    @Override
    public void drawHousing(Graphics g, boolean withLine) {
        drawBase(g);
        drawCircleMark(g);
    }

    /**
     * Every branch draws all three lamps and calls drawHub once. drawHub runs under whatever color
     * was set just before it: white in HALT, HS, FB1, WARN, FB6_ and default, and orange in all
     * remaining branches. A null state throws at the switch.
     */
    @Override
    public void drawSymbol(Graphics g, FeedbackAspect state) {
        switch (state) {
            case HALT -> {
                g.setColor(SymbolBase.colorRed);
                addNodeFront(g);
                g.setColor(SignalHead.colorWhite);
                addNodeFrontLeft(g);
                addNodeFrontRight(g);
                drawHub(g, EventBus.OFF);
            }
            // HS draws exactly what HALT draws. FB6 and GB likewise match each other, both with
            // hub state EventBus.H.
            case HS -> {
                g.setColor(SymbolBase.colorRed);
                addNodeFront(g);
                g.setColor(SignalHead.colorWhite);
                addNodeFrontLeft(g);
                addNodeFrontRight(g);
                drawHub(g, EventBus.OFF);
            }
            // The hub shows primaryState() here and secondaryState() in FBXA. These two branches
            // and ALL are the only ones whose hub follows the head's state rather than a fixed
            // value.
            case FBX -> {
                g.setColor(SymbolBase.colorGreen);
                addNodeFrontRight(g);
                g.setColor(SymbolBase.colorOrange);
                drawHub(g, primaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeFrontLeft(g);
            }
            case FBXA -> {
                g.setColor(SymbolBase.colorOrange);
                addNodeFrontLeft(g);
                drawHub(g, secondaryState());
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeFrontRight(g);
            }
            case FB1 -> {
                g.setColor(SymbolBase.colorGreen);
                addNodeFrontRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeFrontLeft(g);
                drawHub(g, EventBus.OFF);
            }
            // WARN and FB6_ share one branch: an orange front-left lamp with the hub fixed OFF.
            // FB6 keeps the orange lamp but sets the hub to EventBus.H.
            case WARN, FB6_ -> {
                g.setColor(SymbolBase.colorOrange);
                addNodeFrontLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeFrontRight(g);
                drawHub(g, EventBus.OFF);
            }
            case FB6 -> {
                g.setColor(SymbolBase.colorOrange);
                addNodeFrontLeft(g);
                drawHub(g, EventBus.H);
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeFrontRight(g);
            }
            case VORWARN -> {
                g.setColor(SymbolBase.colorOrange);
                addNodeFrontLeft(g);
                drawHub(g, EventBus.V);
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeFrontRight(g);
            }
            case GB -> {
                g.setColor(SymbolBase.colorOrange);
                addNodeFrontLeft(g);
                drawHub(g, EventBus.H);
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeFrontRight(g);
            }
            case ALL -> {
                g.setColor(SymbolBase.colorRed);
                addNodeFront(g);
                g.setColor(SymbolBase.colorGreen);
                addNodeFrontRight(g);
                g.setColor(SymbolBase.colorOrange);
                addNodeFrontLeft(g);
                drawHub(g, primaryState());
            }
            // Unlisted aspects draw all three lamps white with the hub OFF.
            default -> {
                g.setColor(SignalHead.colorWhite);
                addNodeFront(g);
                addNodeFrontLeft(g);
                addNodeFrontRight(g);
                drawHub(g, EventBus.OFF);
            }
        }
    }
}
