/*
 * Draws a four-lamp column signal with an extra post lamp below it, picking lamp colours from a
 * SignalAspect2 value. The housing is a rounded rectangle plus a circular bump, and drawLowPost
 * places its lamp at the bump's centre. Cases in drawAspect either draw every lamp themselves and
 * return, or draw the lower three and break to the shared tail that adds the top lamp and the post
 * lamp.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.SignalAspect2;

public final class DivergingSignalHead extends PostSignal {

  /**
   * Public and static, so it is callable without an instance; the lamp lands at (-1.68, -11.34),
   * the same centre as the 2.52-radius bump in drawHousing, so the 1.68-radius lamp sits inside
   * it.
   */
  public static void drawLowPost(final Graphics graphics) {
    drawPost(graphics, -11.34);
  }

  private static void drawPostDown6(Graphics graphics) {
    graphics.fillCircle(0, -6.300000000000001, 1.68);
  }

  private static void drawPostDown2(Graphics graphics) {
    graphics.fillCircle(0, -2.1, 1.68);
  }

  private static void drawPostUp2(Graphics graphics) {
    graphics.fillCircle(0, 2.1, 1.68);
  }

  private static void drawPostUp6(Graphics graphics) {
    graphics.fillCircle(0, 6.300000000000001, 1.68);
  }

  @Override
  public double getHeight() {
    return 22.68;
  }

  @Override
  public void drawHousing(final Graphics graphics, final boolean blade) {
    // Offsets later drawing on this Graphics by 1.68 in y before the rectangle and bump are
    // placed.
    graphics.translate(0, 1.68);
    graphics.setColor(BLACK);
    graphics.fillRoundRect(-4.2, -9.66, 8.4, 19.32, 2.1);
    graphics.fillCircle(-1.68, -11.34, 2.52);
    if (blade) {
      // The switching mark lies on the rectangle's top edge, 9.66 being half of 19.32.
      graphics.drawLine(-2.52, 9.66, 2.52, 9.66);
    }

  }

  @Override
  public void drawAspect(final Graphics graphics, final SignalAspect2 aspect) {
    // Lamps are spaced 4.2 apart at y -6.3, -2.1, 2.1 and 6.3; every case sets a colour before
    // calling helpers, since the helpers set none.
    switch (aspect) {
    case DANGER:
      graphics.setColor(Lamps.DANGER_COLOR);
      drawPostUp6(graphics);
      graphics.setColor(WHITE);
      drawPostDown6(graphics);
      drawPostDown2(graphics);
      drawPostUp2(graphics);
      drawLowPost(graphics);
      return;
    case CAUTION:
    case PRE_DIVERG:
      graphics.setColor(Lamps.CAUTION_COLOR);
      drawPostUp2(graphics);
      graphics.setColor(WHITE);
      drawPostDown6(graphics);
      drawPostDown2(graphics);
      drawPostUp6(graphics);
      drawLowPost(graphics);
      return;
    case DIVERG_CAUTION:
    case DIVERG_PRE_DIVERG:
      graphics.setColor(Lamps.CAUTION_COLOR);
      drawPostUp2(graphics);
      graphics.setColor(WHITE);
      drawPostDown6(graphics);
      drawPostDown2(graphics);
      break;
    case DIVERG_PRE_CAUTION:
      graphics.setColor(Lamps.CAUTION_COLOR);
      drawPostDown6(graphics);
      drawPostUp2(graphics);
      graphics.setColor(WHITE);
      drawPostDown2(graphics);
      break;
    case PRE_CAUTION:
    case ADV_DIVERG:
      graphics.setColor(Lamps.CAUTION_COLOR);
      drawPostDown6(graphics);
      drawPostUp2(graphics);
      graphics.setColor(WHITE);
      drawPostDown2(graphics);
      drawPostUp6(graphics);
      drawLowPost(graphics);
      return;
    case CLEAR:
      graphics.setColor(Lamps.CLEAR_COLOR);
      drawPostDown2(graphics);
      graphics.setColor(WHITE);
      drawPostDown6(graphics);
      drawPostUp2(graphics);
      drawPostUp6(graphics);
      drawLowPost(graphics);
      return;
    case DIVERG:
      graphics.setColor(Lamps.CLEAR_COLOR);
      drawPostDown2(graphics);
      graphics.setColor(WHITE);
      drawPostDown6(graphics);
      drawPostUp2(graphics);
      break;
    case _DIVERG:
      graphics.setColor(WHITE);
      drawPostDown6(graphics);
      drawPostDown2(graphics);
      drawPostUp2(graphics);
      break;
    case ALL:
      graphics.setColor(Lamps.CLEAR_COLOR);
      drawPostDown2(graphics);
      graphics.setColor(Lamps.CAUTION_COLOR);
      drawPostDown6(graphics);
      drawPostUp2(graphics);
      graphics.setColor(Lamps.DANGER_COLOR);
      break;
    default:
      graphics.setColor(WHITE);
      drawPostDown6(graphics);
      drawPostDown2(graphics);
      drawPostUp2(graphics);
      drawPostUp6(graphics);
      drawLowPost(graphics);
      return;
    }
    // the remaining aspects finish with the top lamp and a lit post lamp
    drawPostUp6(graphics);
    // The top lamp above takes the last colour set: WHITE for most breaking cases, DANGER_COLOR
    // after ALL. The post lamp is then drawn in DIVERG_COLOR.
    graphics.setColor(Lamps.DIVERG_COLOR);
    drawLowPost(graphics);
  }
}
