/*
 * Supplies subclasses a square black housing 13.23 on a side, centred on the origin, plus
 * fixed-position lamp and bar helpers. Lamps are 1.47 in radius on a grid spaced 3.675 from the
 * centre. drawBase leaves the colour BLACK, so a subclass must set the lamp colour after calling
 * it and before any lamp helper.
 */
package app.signal.aspect;

import app.draw.Graphics;

/**
 * Abstract base for square signals.
 *
 */
public abstract class SquareSignalBase extends SymbolBase {

  @Override
  public final double getWidth() {
    return 13.230000000000002;
  }

  /**
   * Unlike getWidth this is not final, so a subclass may report a different height.
   */
  @Override
  public double getHeight() {
    return 13.230000000000002;
  }

  /**
   * Draw the base.
   *
   * @param g2d the graphics context
   */
  protected final void drawBase(Graphics g2d) {
    g2d.setColor(BLACK);
    g2d.fillRoundRect(-6.615000000000001, -6.615000000000001, 13.230000000000002, 13.230000000000002, 4.2);
  }

  protected final void drawLampBottomLeft(Graphics g2d) {
    g2d.fillCircle(-3.6750000000000007, -3.6750000000000007, 1.4700000000000002);
  }

  protected final void drawLampBottomCentre(Graphics g2d) {
    g2d.fillCircle(0.0, -3.6750000000000007, 1.4700000000000002);
  }

  protected final void drawLampBottomRight(Graphics g2d) {
    g2d.fillCircle(3.6750000000000007, -3.6750000000000007, 1.4700000000000002);
  }

  protected final void drawLampCentre(Graphics g2d) {
    g2d.fillCircle(0.0, 0.0, 1.4700000000000002);
  }

  protected final void drawLampCentreRight(Graphics g2d) {
    g2d.fillCircle(3.6750000000000007, 0.0, 1.4700000000000002);
  }

  protected final void drawLampTopLeft(Graphics g2d) {
    g2d.fillCircle(-3.6750000000000007, 3.6750000000000007, 1.4700000000000002);
  }

  protected final void drawLampTopCentre(Graphics g2d) {
    g2d.fillCircle(0.0, 3.6750000000000007, 1.4700000000000002);
  }

  protected final void drawLampTopRight(Graphics g2d) {
    g2d.fillCircle(3.6750000000000007, 3.6750000000000007, 1.4700000000000002);
  }

  protected final void drawLampBar(Graphics g2d) {
    // The bar lies on the top edge, 6.615 being half of 13.23; like the lamp helpers it uses
    // whatever colour is current.
    g2d.drawLine(-2.205, 6.615000000000001, 2.205, 6.615000000000001);
  }
}
