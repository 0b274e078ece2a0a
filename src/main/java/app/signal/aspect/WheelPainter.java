/*
 * Base for symbols drawn on a black body 10.5 by 21, the size getWidth and getHeight report.
 * Static helpers fill three front discs of radius 1.47, draw the hub display for a given state,
 * and draw circle or square marks. The mark helpers set a 0.4 stroke and leave Stroke.DEFAULT in
 * place afterwards.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.draw.Stroke;
import app.layout.model2.EventBus;

public abstract class WheelPainter extends SymbolBase {
    protected static final Color2 baseColor = Color2.WHITE;
    protected static final Stroke lineStyle = Stroke.solid(0.4D);
    private static final LampDrawable hubShape = new LightPatterns(0.0D, 6.3D, 0.525D);

    protected static final void addNodeFrontRight(Graphics g) {
        g.fillCircle(1.9110000000000003D, 1.1760000000000002D, 1.4700000000000002D);
    }

    protected static final void addNodeFront(Graphics g) {
        g.fillCircle(0.0D, -2.3520000000000003D, 1.4700000000000002D);
    }

    protected static final void addNodeFrontLeft(Graphics g) {
        g.fillCircle(-1.9110000000000003D, 1.1760000000000002D, 1.4700000000000002D);
    }

    protected static final void drawHub(Graphics g, EventBus state) {
        hubShape.drawLamps(g, state);
    }

    protected static final void drawBase(Graphics g) {
        g.setColor(SignalHead.colorBlack);
        // After the fill, g stays translated 5.25 down, so any later drawing uses the shifted
        // origin.
        g.fillRect(-5.25D, -10.5D, 10.5D, 21.0D);
        g.translate(0.0D, -5.25D);
    }

    protected static final void drawCircleMark(Graphics g) {
        g.setColor(baseColor);
        g.setStroke(lineStyle);
        g.drawCircle(0.0D, 0.0D, 4.7250000000000005D);
        g.setStroke(Stroke.DEFAULT);
    }

    protected static final void drawSquareMark(Graphics g) {
        g.setColor(baseColor);
        g.setStroke(lineStyle);
        // A side of 9.45 gives a half side of 4.725, the circle mark's radius, so the square
        // encloses the circle.
        g.drawRect(-4.7250000000000005D, -4.7250000000000005D, 9.450000000000001D, 9.450000000000001D);
        g.setStroke(Stroke.DEFAULT);
    }

    @Override
    public final double getHeight() {
        return 21.0D;
    }

    @Override
    public final double getWidth() {
        return 10.5D;
    }
}
