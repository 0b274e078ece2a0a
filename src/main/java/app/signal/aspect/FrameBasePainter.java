/*
 * Base for three-lamp column signals. Static helpers fill discs of radius 1.47 at y -3.675, 0 and
 * 3.675 in the current colour, and drawHousing draws a black rounded body 6.468 by 13.818, centred
 * on the origin, whose size getWidth and getHeight report.
 */
package app.signal.aspect;

import app.draw.Graphics;

public abstract class FrameBasePainter extends AbstractRouteSignal {
    protected static final void addNodeBottom(Graphics g) {
        g.fillCircle(0.0D, -3.6750000000000007D, 1.4700000000000002D);
    }

    protected static final void addNodeMiddle(Graphics g) {
        g.fillCircle(0.0D, 0.0D, 1.4700000000000002D);
    }

    protected static final void addNodeTop(Graphics g) {
        g.fillCircle(0.0D, 3.6750000000000007D, 1.4700000000000002D);
    }

    @Override
    public final void drawHousing(Graphics g, boolean withLine) {
        g.setColor(SignalHead.colorBlack);
        g.fillRoundRect(-3.234000000000001D, -6.909000000000002D, 6.468000000000002D, 13.818000000000003D, 5.880000000000001D);
        // withLine adds a line along the y 6.909 edge.
        if (withLine)
            g.drawLine(-3.234000000000001D, 6.909000000000002D, 3.234000000000001D, 6.909000000000002D);
        // The outline is drawn after the fill and the optional line, both still black, so it sits
        // on top of them.
        g.setColor(AbstractRouteSignal.UNLIT);
        g.drawRoundRect(-3.234000000000001D, -6.909000000000002D, 6.468000000000002D, 13.818000000000003D, 5.880000000000001D);
    }

    @Override
    public final double getHeight() {
        return 13.818000000000003D;
    }

    @Override
    public final double getWidth() {
        return 6.468000000000002D;
    }
}
