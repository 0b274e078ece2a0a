/*
 * Draws a route-signal face whose housing is a full-height left column joined to a short right
 * box, with lamps chosen from a FrenchAspect value. The outline is symmetric in y, spanning
 * -10.584 to 10.584, so drawHousing draws it without any offset. Lamp helpers only fill circles
 * and rely on the colour the caller set; drawAspect sets a colour, calls several helpers in a row,
 * and most cases end at a shared call that draws the top-left lamp.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

public final class DwarfSignal extends AbstractRouteSignal {

  private static final void drawTopLeftPair(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 7.350000000000001, 1.4700000000000002);
  }

  /**
   * drawMidLower and drawMidLeftLower fill the same centre (-3.234, -3.675) with radii 1.176 and
   * 1.47; only J uses the larger one.
   */
  private static final void drawMidLower(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, -3.6750000000000007, 1.1760000000000002);
  }

  private static final void drawMidLeftLower(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, -3.6750000000000007, 1.4700000000000002);
  }

  /**
   * The right circle at (3.234, -7.35) is the only lamp in the right box, which spans y -10.584 to
   * -4.116.
   */
  private static final void drawBottomPair(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, -7.350000000000001, 1.1760000000000002);
    graphics.fillCircle(3.234000000000001, -7.350000000000001, 1.1760000000000002);
  }

  private static final void drawMidUpperLeft(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 3.6750000000000007, 1.4700000000000002);
  }

  private static final void drawCentreLeft(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 0.0, 1.4700000000000002);
  }

  @Override
  public void drawHousing(final Graphics graphics, final boolean switching) {
    if (switching) {
      graphics.setColor(BLACK);
      // Switching mark along the left column's top edge, x -6.468 to 0 at y 10.584.
      graphics.drawLine(-6.468000000000002, 10.584000000000003, 0.0, 10.584000000000003);
    }
    graphics.setColor(BLACK);
    graphics.stroke();
    // The path goes around the left column's bottom, the right box, up x 0 to the column's rounded
    // top, and closes; it is filled with HOUSING_COLOR and then stroked black so the outline shows
    // on top.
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
    // Twice 10.584, the outline's top and bottom.
    return 21.168000000000006;
  }

  @Override
  public void drawAspect(final Graphics graphics, final FrenchAspect aspect) {
    // Cases that break end at drawTopLeftPair, which then uses the last colour set: WHITE, or
    // A_COLOR after ALL. A and AC return instead, as they have already lit that lamp in A_COLOR
    // and the tail would repaint it WHITE.
    switch (aspect) {
    case CV:
      graphics.setColor(AbstractRouteSignal.CV_COLOR);
      drawMidLower(graphics);
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidUpperLeft(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawCentreLeft(graphics);
      break;
    case S:
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidUpperLeft(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawMidLower(graphics);
      drawCentreLeft(graphics);
      break;
    case C:
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidLower(graphics);
      drawMidUpperLeft(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawCentreLeft(graphics);
      break;
    case VL:
      graphics.setColor(AbstractRouteSignal.VL_COLOR);
      drawCentreLeft(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawMidLower(graphics);
      drawMidUpperLeft(graphics);
      break;
    case A:
    case AC:
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawTopLeftPair(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawMidLower(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      return;
    case J:
      graphics.setColor(AbstractRouteSignal.J_COLOR);
      // Larger 1.47 circle at the mid-lower spot.
      drawMidLeftLower(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      break;
    case R:
    case RC:
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawBottomPair(graphics);
      graphics.setColor(WHITE);
      drawMidLower(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      break;
    case ALL:
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidLower(graphics);
      drawMidUpperLeft(graphics);
      graphics.setColor(AbstractRouteSignal.VL_COLOR);
      drawCentreLeft(graphics);
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      // Leaving A_COLOR set makes the tail colour the top-left lamp as well.
      drawBottomPair(graphics);
      break;
    default:
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      break;
    }
    drawTopLeftPair(graphics);
  }
}
