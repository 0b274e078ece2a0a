/*
 * Drawing surface contract that adds to the path calls of GraphicsContext. It declares setters for
 * color, stroke and font, along with shape, text and image drawing, rotation, flipping, reset and
 * save/restore.
 */
package app.draw;

public interface Graphics extends GraphicsContext {
    
    public void setFont(Font font);
    
    public void drawString(String string, double x, double y);
    
    public void lineTo(double x, double y);
    
    public void drawCircle(double x, double y, double radius);
    
    public void setColor(Color2 color);
    
    public void setStroke(Stroke stroke);
    
    public void fillRect(double x, double y, double w, double h);
    
    public void drawRect(double x, double y, double w, double h);
    
    public void drawRoundRect(double x, double y, double w, double h, double arc);
    
    public void fillRoundRect(double x, double y, double w, double h, double arc);
    
    public void drawOval(double x, double y, double w, double h);
    
    public void fillOval(double x, double y, double w, double h);
    
    /**
     * The angle parameters here, in fillArc and in rotate are named in turns.
     */
    public void fillPie(double x, double y, double radius, double startTurns, double sweepTurns);
    
    public void fillArc(double x, double y, double radius, double startTurns, double sweepTurns);

    public void drawLine(double x1, double y1, double x2, double y2);
    
    public void fillCircle(double x, double y, double radius);
    
    public void drawQuadratic(double x1, double y1, double cx, double cy, double x2, double y2);
    
    public void reset();
    
    public void flipHorizontally();
    
    public void drawCubic(double x1, double y1, double cx1, double cy1, double cx2, double cy2, double x2, double y2);
    
    /**
     * The image is typed as Object, so the interface itself fixes no image class.
     */
    public void drawImage(double x, double y, double w, double h, Object img, boolean keepAspectRatio);
    
    /**
     * The returned TextBox reports its width and height and accepts replacement text.
     */
    public TextBox createText(String text);
    
    public void save();
    
    public void rotate(double turns);
    
    public void restore();
}
