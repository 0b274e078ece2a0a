/*
 * Path-building calls for moving, adding quadratic segments, closing, stroking and filling, plus
 * begin and end markers and translation.
 */
package app.draw;

public interface GraphicsContext {
    public void translate(double x, double y);
    
    public void moveTo(double x, double y);
    
    public void quadTo(double cx, double cy, double x, double y);
    
    public void stroke();
    
    public void fill();
    
    public void beginPath();

    public void closePath();
    
    public void endPath();
}
