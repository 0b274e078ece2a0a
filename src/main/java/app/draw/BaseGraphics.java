/*
 * Abstract Graphics base that keeps color, stroke and font fields, makes endPath a no-op and draws
 * a placeholder cross from other Graphics calls.
 */
package app.draw;

/**
 * A Graphics class.
 *
 */
public abstract class BaseGraphics implements Graphics {
    
    protected Color2 color;
    protected Stroke stroke;
    protected Font font;
    
    @Override
    public void endPath() {
        // Do nothing by default
    }
    
    protected final void clearState() {
        color = null;
        stroke = null;
        font = null;
    }
    
    /**
     * The current color is left at GRAY when this returns, and the stroke is whatever was set
     * before.
     */
    public void drawCross(double x, double y, double w, double h) {
        setColor(Color2.LIGHT_GRAY);
        fillRect(x, y, w, h);
        setColor(Color2.GRAY);
        double maxX = x + w;
        double maxY = y + h;
        drawLine(x, y, maxX, maxY);
        drawLine(maxX, y, x, maxY);
        drawRect(x, y, w, h);
    }
}
