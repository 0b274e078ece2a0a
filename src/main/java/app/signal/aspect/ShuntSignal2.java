/*
 * Draws a small four-lamp shunt signal in a rounded housing 9.24 by 7.56, choosing lamp colours
 * from a GermanAspect value. drawAspect colours drawLowerPair, then sets a second colour that the
 * trailing drawUpperPair uses, so each case's final setColor decides the upper pair.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

public final class ShuntSignal2 extends EmptySignalBase {

  private static final void drawUpperPair(final Graphics graphics) {
    graphics.fillCircle(0.0, -1.2599999718368053, 1.05);
    graphics.fillCircle(-2.5199999436736107, 1.2599999718368053, 1.05);
  }

  private static final void drawLowerPair(final Graphics graphics) {
    graphics.fillCircle(-2.5199999436736107, -1.2599999718368053, 1.05);
    graphics.fillCircle(2.5199999436736107, -1.2599999718368053, 1.05);
  }

  @Override
  public void drawHousing(final Graphics graphics, final boolean switching) {
    graphics.setColor(BLACK);
    graphics.fillRoundRect(-4.62, -3.78, 9.24, 7.56, 5.25);
    if (switching) {
      // Switching mark along the top edge, 3.78 being half the 7.56 height.
      graphics.drawLine(-4.62, 3.78, 4.62, 3.78);
    }
  }

  @Override
  public final double getHeight() {
    return 7.56;
  }

  @Override
  public final double getWidth() {
    return 9.24;
  }

  @Override
  public void drawAspect(final Graphics graphics, final GermanAspect aspect) {
    switch (aspect) {
    // These six aspects share one result: lower pair WHITE, upper pair in SH1_COLOR.
    case HP0_SH1:
    case HP1:
    case HP2:
    case VR1:
    case VR2:
    case SH1:
      graphics.setColor(WHITE);
      drawLowerPair(graphics);
      graphics.setColor(ShuntLamps.SH1_COLOR);
      break;
    case ALL:
      graphics.setColor(ShuntLamps.HP0_COLOR);
      drawLowerPair(graphics);
      graphics.setColor(ShuntLamps.SH1_COLOR);
      break;
    case HP0:
    case HP00:
    case SH0:
    case VR0:
      graphics.setColor(ShuntLamps.HP0_COLOR);
      drawLowerPair(graphics);
      graphics.setColor(WHITE);
      break;
    // Default leaves WHITE set, so all four lamps come out white.
    default:
      graphics.setColor(WHITE);
      drawLowerPair(graphics);
      break;
    }
    drawUpperPair(graphics);
  }
}
