/*
 * Shared base whose final housing is a black rounded rectangle 9.24 wide by 16.8 tall centred on
 * the origin; subclasses draw only lamps, using the three fixed lamp helpers at x ±2.1, y ±5.88.
 */
package app.signal.aspect;

import app.draw.Graphics;

public abstract class CircleSignalBase extends EmptySignalBase {

  protected static final void drawPostBottomRight(Graphics graphics) {
    graphics.fillCircle(2.1000000312924385, -5.880000025033951, 1.68);
  }

  protected static final void drawPostTopRight(Graphics graphics) {
    graphics.fillCircle(2.1000000312924385, 5.880000025033951, 1.68);
  }

  protected static final void drawPostTopLeft(Graphics graphics) {
    graphics.fillCircle(-2.1000000312924385, 5.880000025033951, 1.68);
  }



  @Override
  public final void drawHousing(Graphics graphics, boolean switching) {
    graphics.setColor(BLACK);
    graphics.fillRoundRect(-4.62, -8.4, 9.24, 16.8, 4.2);
    if (switching) {
      // The switching mark lies on the top edge, y 8.4 being half the 16.8 height.
      graphics.drawLine(-4.62, 8.4, 4.62, 8.4);
    }
  }

  @Override
  public final double getHeight() {
    return 16.8;
  }

  @Override
  public final double getWidth() {
    return 9.24;
  }
}
