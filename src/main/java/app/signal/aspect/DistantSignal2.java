/*
 * Draws a three-lamp signal in one vertical column inside a black rounded housing, lamps at y
 * -4.2, 0 and 4.2, with drawAspect choosing which are lit from a SignalAspect2 value. Helpers only
 * fill circles, so each relies on the colour set just before it.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.SignalAspect2;

public final class DistantSignal2 extends AbstractSizedSignal {

  private static void drawPostLow(Graphics graphics) {
    graphics.fillCircle(0, -4.2, 1.68);
  }

  private static void drawPostMid(Graphics graphics) {
    graphics.fillCircle(0, 0.0, 1.68);
  }

  private static void drawPostHigh(Graphics graphics) {
    graphics.fillCircle(0, 4.2, 1.68);
  }

  @Override
  public void drawHousing(final Graphics graphics, final boolean switching) {
    graphics.setColor(BLACK);
    graphics.fillRoundRect(-4.2, -7.5600000000000005, 8.4, 15.120000000000001, 2.1);
    if (switching) {
      // The switching mark is shorter than the housing, x -2.52 to 2.52 along its top edge at y
      // 7.56.
      graphics.drawLine(-2.52, 7.5600000000000005, 2.52, 7.5600000000000005);
    }
  }

  @Override
  public double getHeight() {
    return 15.120000000000001;
  }

  @Override
  public void drawAspect(final Graphics graphics, final SignalAspect2 aspect) {
    switch (aspect) {
    case CAUTION:
    case PRE_DIVERG:
      graphics.setColor(Lamps.CAUTION_COLOR);
      drawPostMid(graphics);
      graphics.setColor(WHITE);
      drawPostLow(graphics);
      break;
    case DANGER:
      graphics.setColor(Lamps.DANGER_COLOR);
      drawPostHigh(graphics);
      graphics.setColor(WHITE);
      drawPostLow(graphics);
      drawPostMid(graphics);
      // Returns early because the top lamp is already drawn in the danger colour; the final call
      // would repaint it WHITE.
      return;
    case CLEAR:
      graphics.setColor(Lamps.CLEAR_COLOR);
      drawPostLow(graphics);
      graphics.setColor(WHITE);
      drawPostMid(graphics);
      break;
    case ALL:
      graphics.setColor(Lamps.CLEAR_COLOR);
      drawPostLow(graphics);
      graphics.setColor(Lamps.CAUTION_COLOR);
      drawPostMid(graphics);
      graphics.setColor(Lamps.DANGER_COLOR);
      // Leaves DANGER_COLOR set, so the top lamp drawn after the switch takes that colour; the
      // other breaking cases leave WHITE.
      break;
    default:
      graphics.setColor(WHITE);
      drawPostLow(graphics);
      drawPostMid(graphics);
      break;
    }
    drawPostHigh(graphics);
  }
}
