/*
 * Draws a route-signal face of five lamps, a left column at y 7.35, 3.675 and 0 plus a pair at y
 * -7.35, inside a housing made of a full-height left column and a short right box. drawAspect
 * colours the lamps for a FrenchAspect value; the helpers only fill circles, so a colour is set
 * before each group.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

public final class LowerQuadSignal extends AbstractRouteSignal {

  private static final void drawTopLeft(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 7.350000000000001, 1.4700000000000002);
  }

  /**
   * Left circle at x -3.234 and right circle at 3.234, the latter inside the right box spanning y
   * -10.584 to -4.116.
   */
  private static final void drawBottomPair(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, -7.350000000000001, 1.1760000000000002);
    graphics.fillCircle(3.234000000000001, -7.350000000000001, 1.1760000000000002);
  }

  private static final void drawMidLeft(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 3.6750000000000007, 1.4700000000000002);
  }

  private static final void drawLowerLeft(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 0.0, 1.4700000000000002);
  }

  @Override
  public void drawHousing(final Graphics graphics, final boolean switching) {
    if (switching) {
      graphics.setColor(BLACK);
      // Switching mark along the left column's top edge at y 10.584.
      graphics.drawLine(-6.468000000000002, 10.584000000000003, 0.0, 10.584000000000003);
    }
    graphics.setColor(BLACK);
    graphics.stroke();
    graphics.moveTo(-6.468000000000002, -7.350000000000002);
    graphics.quadTo(-6.468000000000002, -10.584000000000003, -3.234000000000001, -10.584000000000003);
    graphics.lineTo(3.234000000000001, -10.584000000000003);
    graphics.quadTo(6.468000000000002, -10.584000000000003, 6.468000000000002, -7.350000000000002);
    graphics.quadTo(6.468000000000002, -4.116000000000001, 3.234000000000001, -4.116000000000001);
    graphics.lineTo(0.0, -4.116000000000001);
    graphics.lineTo(0.0, 7.350000000000002);
    graphics.quadTo(0.0, 10.584000000000003, -3.234000000000001, 10.584000000000003);
    graphics.quadTo(-6.468000000000002, 10.584000000000003, -6.468000000000002, 7.350000000000002);
    graphics.closePath();
    // Filled with HOUSING_COLOR before the black stroke so the outline stays visible.
    graphics.setColor(AbstractRouteSignal.HOUSING_COLOR);
    graphics.fill();
    graphics.setColor(BLACK);
    graphics.stroke();
    graphics.endPath();
  }

  @Override
  public double getWidth() {
    // Twice 6.468.
    return 12.936000000000003;
  }

  @Override
  public double getHeight() {
    // Twice 10.584; the outline spans y -10.584 to 10.584.
    return 21.168000000000006;
  }

  @Override
  public void drawAspect(final Graphics graphics, final FrenchAspect aspect) {
    // A and AC light the top-left lamp themselves and return; every other case breaks to the final
    // drawTopLeft, which uses the last colour set, WHITE except after ALL.
    switch (aspect) {
    case A:
    case AC:
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawTopLeft(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawLowerLeft(graphics);
      drawMidLeft(graphics);
      return;
    case S:
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidLeft(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawLowerLeft(graphics);
      break;
    case VL:
      graphics.setColor(AbstractRouteSignal.VL_COLOR);
      drawLowerLeft(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawMidLeft(graphics);
      break;
    case R:
    case RC:
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawBottomPair(graphics);
      graphics.setColor(WHITE);
      drawLowerLeft(graphics);
      drawMidLeft(graphics);
      break;
    case ALL:
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidLeft(graphics);
      graphics.setColor(AbstractRouteSignal.VL_COLOR);
      drawLowerLeft(graphics);
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      // A_COLOR stays set, so the top-left lamp is drawn in it too.
      drawBottomPair(graphics);
      break;
    default:
      // Default lights nothing: the four lower lamps and then the top-left one are all WHITE.
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawLowerLeft(graphics);
      drawMidLeft(graphics);
      break;
    }
    drawTopLeft(graphics);
  }
}
