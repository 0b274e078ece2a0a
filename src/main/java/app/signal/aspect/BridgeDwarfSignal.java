/*
 * Draws a route-signal face: a stepped housing whose right column drops below the left, plus
 * filled circular lamps coloured from a FrenchAspect value. Lamp helpers only fill circles, so
 * drawAspect sets a colour and then calls several helpers in a row that all use it. getWidth and
 * getHeight report the outline's extent.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FrenchAspect;

public final class BridgeDwarfSignal extends AbstractRouteSignal {

  private static final void drawTopLeftUpper(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 7.350000000000001, 1.4700000000000002);
  }

  /**
   * Same centre as drawMidLeftLower but with radius 1.176 instead of 1.47; only the J case uses
   * the larger circle at this spot.
   */
  private static final void drawMidLowerPair(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, -3.6750000000000007, 1.1760000000000002);
  }

  private static final void drawMidLeftLower(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, -3.6750000000000007, 1.4700000000000002);
  }

  private static final void drawBottomPair(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, -7.350000000000001, 1.1760000000000002);
    graphics.fillCircle(3.234000000000001, -7.350000000000001, 1.1760000000000002);
  }

  /**
   * Both circles sit in the right column at x 3.234, at y -11.025 and -3.675, inside the part of
   * the outline that drops below the left column.
   */
  private static final void drawRightUpper(final Graphics graphics) {
    graphics.fillCircle(3.234000000000001, -11.025000000000002, 1.1760000000000002);
    graphics.fillCircle(3.234000000000001, -3.6750000000000007, 1.1760000000000002);
  }

  private static final void drawMidUpperLeft(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 3.6750000000000007, 1.4700000000000002);
  }

  private static final void drawCentreLeft(final Graphics graphics) {
    graphics.fillCircle(-3.234000000000001, 0.0, 1.4700000000000002);
  }

  @Override
  public void drawHousing(final Graphics graphics, final boolean switching) {
    // The outline spans y -13.818 to 10.584, so its midpoint is -1.617; this 1.617 offset is half
    // the 3.234 step by which the right column drops below the left, and it cancels that midpoint.
    graphics.translate(0, 1.6170000000000004);
    if (switching) {
      graphics.setColor(BLACK);
      graphics.drawLine(-6.468000000000002, 10.584000000000003, 0.0, 10.584000000000003);
    }
    graphics.setColor(BLACK);
    graphics.stroke();
    // The path goes around the left column's bottom, steps down into the right column, returns
    // along y -0.882 to x 0, and climbs to the left column's rounded top.
    graphics.moveTo(-6.468000000000002, -7.350000000000002);
    graphics.quadTo(-6.468000000000002, -10.584000000000003, -3.234000000000001, -10.584000000000003);
    graphics.lineTo(0.0, -10.584000000000003);
    graphics.quadTo(0.0, -13.818000000000005, 3.234000000000001, -13.818000000000005);
    graphics.quadTo(6.468000000000002, -13.818000000000005, 6.468000000000002, -10.584000000000003);
    graphics.lineTo(6.468000000000002, -4.116000000000001);
    graphics.quadTo(6.468000000000002, -0.8820000000000014, 3.234000000000001, -0.8820000000000014);
    graphics.lineTo(0.0, -0.8820000000000014);
    graphics.lineTo(0.0, 7.350000000000002);
    graphics.quadTo(0.0, 10.584000000000003, -3.234000000000001, 10.584000000000003);
    graphics.quadTo(-6.468000000000002, 10.584000000000003, -6.468000000000002, 7.350000000000002);
    graphics.closePath();
    // Fill comes before the final stroke so the black outline is painted over the housing colour
    // rather than hidden by it.
    graphics.setColor(AbstractRouteSignal.HOUSING_COLOR);
    graphics.fill();
    graphics.setColor(BLACK);
    graphics.stroke();
    graphics.endPath();
  }

  @Override
  public double getWidth() {
    // Twice 6.468, the outline's half-width on each side of x 0.
    return 12.936000000000003;
  }

  @Override
  public double getHeight() {
    // From y -13.818 to 10.584: 13.818 + 10.584 = 24.402.
    return 24.402000000000008;
  }

  @Override
  public void drawAspect(final Graphics graphics, final FrenchAspect aspect) {
    // Each case sets a colour for its lit lamps, then WHITE for the rest. Cases that break fall
    // through to the final drawTopLeftUpper, which paints the top-left lamp in whatever colour was
    // set last: WHITE in most cases, A_COLOR after ALL.
    switch (aspect) {
    case CV:
      graphics.setColor(AbstractRouteSignal.CV_COLOR);
      drawMidLowerPair(graphics);
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidUpperLeft(graphics);
      graphics.setColor(WHITE);
      drawRightUpper(graphics);
      drawBottomPair(graphics);
      drawCentreLeft(graphics);
      break;
    case S:
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidUpperLeft(graphics);
      graphics.setColor(WHITE);
      drawRightUpper(graphics);
      drawBottomPair(graphics);
      drawMidLowerPair(graphics);
      drawCentreLeft(graphics);
      break;
    case C:
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidLowerPair(graphics);
      drawMidUpperLeft(graphics);
      graphics.setColor(WHITE);
      drawRightUpper(graphics);
      drawBottomPair(graphics);
      drawCentreLeft(graphics);
      break;
    case VL:
      graphics.setColor(AbstractRouteSignal.VL_COLOR);
      drawCentreLeft(graphics);
      graphics.setColor(WHITE);
      drawRightUpper(graphics);
      drawBottomPair(graphics);
      drawMidLowerPair(graphics);
      drawMidUpperLeft(graphics);
      break;
    case A:
    case AC:
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawTopLeftUpper(graphics);
      graphics.setColor(WHITE);
      drawRightUpper(graphics);
      drawBottomPair(graphics);
      drawMidLowerPair(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      // Returning skips the final drawTopLeftUpper; this case has already painted that lamp in
      // A_COLOR, and with WHITE now set a second call would repaint it white.
      return;
    case J:
      graphics.setColor(AbstractRouteSignal.J_COLOR);
      drawMidLeftLower(graphics);
      graphics.setColor(WHITE);
      drawRightUpper(graphics);
      drawBottomPair(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      break;
    case R:
    case RC:
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawBottomPair(graphics);
      graphics.setColor(WHITE);
      drawRightUpper(graphics);
      drawMidLowerPair(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      break;
    case RR:
    case RRC:
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawRightUpper(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawMidLowerPair(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      break;
    case RRA:
    case RRCA:
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawTopLeftUpper(graphics);
      drawRightUpper(graphics);
      graphics.setColor(WHITE);
      drawBottomPair(graphics);
      drawMidLowerPair(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      // Returns for the same reason as A: the top-left lamp is already lit in A_COLOR.
      return;
    case ALL:
      graphics.setColor(AbstractRouteSignal.S_COLOR);
      drawMidLowerPair(graphics);
      drawMidUpperLeft(graphics);
      graphics.setColor(AbstractRouteSignal.VL_COLOR);
      drawCentreLeft(graphics);
      graphics.setColor(AbstractRouteSignal.A_COLOR);
      drawRightUpper(graphics);
      drawBottomPair(graphics);
      // Leaves A_COLOR set, so the final call lights the top-left lamp too and every lamp ends up
      // coloured.
      break;
    default:
      graphics.setColor(WHITE);
      drawRightUpper(graphics);
      drawBottomPair(graphics);
      drawMidLowerPair(graphics);
      drawCentreLeft(graphics);
      drawMidUpperLeft(graphics);
      break;
    }
    drawTopLeftUpper(graphics);
  }
}
