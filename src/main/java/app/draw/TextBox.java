/*
 * Measured text handle that reports its size and whose text can be replaced.
 */
package app.draw;

public interface TextBox {
    public double getHeight();
    public double getWidth();
    public void setText(String text);
}
