package app.draw;

public interface GraphicsContext {
    public void translate(double x, double y);
    
    public void scale(double x, double y);
    
    public void clipRect(double x, double y, double w, double h);
    
    public void beginPath();
    
    public void closePath();
    
    public void reset();

    public void save();
    
    /**
     * BaseGraphics makes this a no-op unless a subclass overrides it.
     */
    public void restore();
}
