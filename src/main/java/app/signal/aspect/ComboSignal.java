/*
 * Paints a signal head with five colored nodes and two state lamps for each AccessoryState4 value.
 * The constructor fixes the two lamp positions from the orientation flag, and drawHousing paints
 * the body. drawVariant colors the five nodes for the given state and, for some states, then calls
 * drawLampPair. drawLampPair draws both lamps, each with a state from primaryState() or
 * secondaryState() or forced to EventBus.OFF. The lamp fields are set once in the constructor and
 * only read afterwards.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.AccessoryState4;
import app.layout.model2.EventBus;

public final class ComboSignal extends BasePainter {

    /**
     * Set only in the constructor. drawLampPair draws it in yellowColor with its second state
     * argument. Its y offset of -17.85 is the same in both orientations.
     */
    private LampDrawable rightLamp;
    /**
     * Set only in the constructor. drawLampPair draws it in neutralColor with its first state
     * argument, so primaryState() always lands on this lamp.
     */
    private LampDrawable leftLamp;

    public ComboSignal(boolean isVertical) {
        super(isVertical);
        // Orientation only mirrors the x offsets: vertical puts the right lamp at x = -1.89 and
        // the left at 2.835, horizontal puts them at 1.89 and -2.835. The y offsets and the 8.4 by
        // 8 size are shared by both orientations.
        if (isVertical) {
            rightLamp = new TextLabel(-1.89, -17.85, 8.4, 8);
            leftLamp = new TextLabel(2.835, 9.45, 8.4, 8);
        } else {
            rightLamp = new TextLabel(1.89, -17.85, 8.4, 8);
            leftLamp = new TextLabel(-2.835, 9.45, 8.4, 8);
        }
    }

    /**
     * Fixed at 35.7 in both orientations, since the constructor only moves the lamps sideways.
     */
    @Override
    public final double getHeight() {
        return 35.7;
    }

    /**
     * withLine is not used here. Badge, side bar and outline are painted in that order, so the
     * later one is on top wherever they overlap.
     */
    @Override
    public void drawHousing(Graphics g, boolean withLine) {
        drawBadge(g);
        drawSideBar(g);
        drawOutline(g);
    }

    /**
     * Every branch fills the same five nodes (mid-left, lower-left, upper-left, lower-right,
     * top-left) once each. Branches differ only in which nodes get a signal color instead of
     * SignalHead.colorWhite and in whether drawLampPair runs afterwards. Each setColor stays in
     * force for the node calls that follow it. A null state throws NullPointerException at the
     * switch before anything is drawn.
     */
    @Override
    public void drawVariant(Graphics g, AccessoryState4 state) {
        switch (state) {
            case R -> {
                g.setColor(redColor);
                addNodeMidLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
            }
            // Same as R except that the top-left node is drawn in neutralColor instead of white.
            case RMW -> {
                g.setColor(redColor);
                addNodeMidLeft(g);
                g.setColor(neutralColor);
                addNodeTopLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
            }
            case GR -> {
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
            }
            // Identical to GR plus the lamp pair: the left lamp shows primaryState() and the right
            // lamp is forced OFF. GGX relates to GG in the same way.
            case GRX -> {
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
                drawLampPair(g, primaryState(), EventBus.OFF);
            }
            case GG -> {
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerLeft(g);
                addNodeTopLeft(g);
            }
            case GGX -> {
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerLeft(g);
                addNodeTopLeft(g);
                drawLampPair(g, primaryState(), EventBus.OFF);
            }
            // Green lower-left and yellow upper-left. Only the right lamp shows a state
            // (secondaryState()), while GRGVX lights both lamps. GRGH and GRGHX repeat this
            // pattern with yellow on lower-right instead of upper-left.
            case GRGV -> {
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
                drawLampPair(g, EventBus.OFF, secondaryState());
            }
            case GRGVX -> {
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
                drawLampPair(g, primaryState(), secondaryState());
            }
            case GRGH -> {
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeUpperLeft(g);
                addNodeTopLeft(g);
                drawLampPair(g, EventBus.OFF, secondaryState());
            }
            case GRGHX -> {
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeUpperLeft(g);
                addNodeTopLeft(g);
                drawLampPair(g, primaryState(), secondaryState());
            }
            // _BOTH, _CURRENT and _EXPECT leave all five nodes white and differ only in the lamp
            // pair. They show both states, only primaryState() on the left lamp, or only
            // secondaryState() on the right lamp.
            case _BOTH -> {
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
                drawLampPair(g, primaryState(), secondaryState());
            }
            // Each node gets its signal color, with yellow shared by upper-left and lower-right,
            // and both lamps show their states.
            case ALL -> {
                g.setColor(redColor);
                addNodeMidLeft(g);
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                g.setColor(neutralColor);
                addNodeTopLeft(g);
                drawLampPair(g, primaryState(), secondaryState());
            }
            case _CURRENT -> {
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
                drawLampPair(g, primaryState(), EventBus.OFF);
            }
            case _EXPECT -> {
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
                drawLampPair(g, EventBus.OFF, secondaryState());
            }
            // Any remaining value draws five white nodes and no lamp pair.
            default -> {
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
            }
        }
    }

    /**
     * applyFlip is called before either lamp is drawn. The color is set again for each lamp, so
     * the caller's last setColor does not reach the lamps: the left lamp uses neutralColor and the
     * right lamp yellowColor.
     */
    protected final void drawLampPair(Graphics g, EventBus leftLampState, EventBus rightLampState) {
        applyFlip(g);
        g.setColor(neutralColor);
        leftLamp.drawLamps(g, leftLampState);
        g.setColor(yellowColor);
        rightLamp.drawLamps(g, rightLampState);
    }

}
