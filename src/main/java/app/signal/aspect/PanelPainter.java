/*
 * Shared drawing pieces for panel painters. frontShape and rearShape are static, so every instance
 * uses the same two display objects. The node helpers fill discs in whatever colour the caller
 * set: radius 1.68 for the main lamps and 1.05 for the rear ones.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;

public abstract class PanelPainter extends AbstractColoredSignal {
    protected static final LampDrawable frontShape = new CharacterDisplay(0.0D, -15.330000000000002D, 0.7350000000000001D);
    protected static final LampDrawable rearShape = new CharacterDisplay(1.0499999999999998D, 8.715D, 0.7350000000000001D);

    /**
     * The panel is 7.35 wide, centred on x, and runs from y - 0.735 upward by 8.085. Callers pass
     * a display's position, so the panel sits around that point.
     */
    protected static final void drawPanel(Graphics g, double x, double y) {
        g.setColor(SignalHead.colorBlack);
        g.fillRoundRect(x - 3.6750000000000007D, y - 0.7350000000000001D, 7.350000000000001D, 8.085D, 1.68D);
    }

    protected static final void drawRearShape(Graphics g, EventBus state) {
        rearShape.drawLamps(g, state);
    }

    protected static final void drawFrontShape(Graphics g, EventBus state) {
        frontShape.drawLamps(g, state);
    }

    // right node
    protected static final void addNodeRight(Graphics g) {
        g.fillCircle(2.3099999874830246D, -0.8399999812245369D, 1.68D);
    }

    // left node
    protected static final void addNodeLeft(Graphics g) {
        g.fillCircle(-2.3099999874830246D, -0.8399999812245369D, 1.68D);
    }

    // center node
    protected static final void addNodeCenter(Graphics g) {
        g.fillCircle(0.0D, 0.0D, 1.68D);
    }

    // hi-mounted node
    protected static final void addNodeRearHigh(Graphics g) {
        g.fillCircle(-2.9400000125169754D, 6.300000250339508D, 1.05D);
    }

    // mid-mounted node
    protected static final void addNodeRearMid(Graphics g) {
        g.fillCircle(0.0D, 3.780000150203705D, 1.05D);
    }

    // low-mounted node
    protected static final void addNodeRearLow(Graphics g) {
        g.fillCircle(-2.9400000125169754D, -6.300000250339508D, 1.05D);
    }

    // 2 rear
    protected static final void addRearPair(Graphics g) {
        // Middle rear lamp at (0, 3.78) and high rear lamp at (-2.94, 6.3).
        addNodeRearMid(g);
        addNodeRearHigh(g);
    }

    // 3 rear
    protected static final void addRearTriad(Graphics g) {
        // Lamps at (-2.1, 3.78), (2.1, 3.78) and (0, 6.3); the first two flank the middle rear
        // lamp at (0, 3.78).
        g.fillCircle(-2.1000000312924385D, 3.780000150203705D, 1.05D);
        g.fillCircle(2.1000000312924385D, 3.780000150203705D, 1.05D);
        g.fillCircle(0.0D, 6.300000250339508D, 1.05D);
    }

    // front node
    protected static final void addNodeFront(Graphics g) {
        g.fillCircle(0.0D, -4.409999862313271D, 1.68D);
    }

    protected static final void drawCanopy(Graphics g) {
        g.setColor(SignalHead.colorBlack);
        // Black body 9.45 by 15.96, centred on the origin; getWidth returns the same 9.45.
        g.fillRoundRect(-4.7250000000000005D, -7.98D, 9.450000000000001D, 15.96D, 1.68D);
    }

    @Override
    public final double getWidth() {
        return 9.450000000000001D;
    }
}
