/*
 * Draws a GermanAspect signal on a ScaledSignalBase: drawHousing paints a black vertical post, and
 * drawAspect lays pieces over it by state. There are four pieces: a gold disc with a black outline
 * at y -4.2, a black bar across that same spot, a five-sided gold shape centred at y 4.2, and that
 * shape turned by -0.125 about the same centre.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.draw.Stroke;
import app.layout.model2.GermanAspect;

@SuppressWarnings("serial")
public final class ColorLightSignal extends ScaledSignalBase {
  private static final Color2 lineColor = Color2.GOLD;
  /**
   * Starts from g.beginPath(), then steps offsets from y - r to y + r, with r = 3.15 (8.4 * 0.375).
   * For y = 4.2, the translate y values are 1.05, 6.35, 7.35 and 6.35.
   */
  private void drawCircle(final Graphics g, final double y) {
    g.beginPath();
    final double r = 3.1500000000000004;
    // The shape is 2 wide and 2r = 6.3 tall, with corners at (±1, y - r), (±1, y + r - 1) and a
    // point at (0, y + r). For y = 4.2 it runs from 1.05 to the point at 7.35.
    g.moveTo(-1.0, y - r);
    g.lineTo(1.0f, y - r);
    g.lineTo(1.0f, y + r - 1.0f);
    g.lineTo(0.0f, y + r);
    g.lineTo(-1.0f, y + r - 1.0f);
    g.closePath();
    // The path is filled in lineColor first and then stroked in black, so the outline sits over
    // the fill.
    g.setColor(lineColor);
    g.fill();
    g.setColor(SignalHead.colorBlack);
    g.stroke();
    g.endPath();
  }
  private void drawTopPost(final Graphics g) {
    // The translation by 4.2 and rotation by -0.125 are matched by negated calls after drawCircle;
    // keep each pair matched.
    g.translate(0.0f, 8.4 * 0.5);
    g.rotate(-0.125);
    drawCircle(g, 0.0f);
    g.rotate(0.125);
    g.translate(0.0f, -8.4 * 0.5);
  }
  private void drawBottomPost(final Graphics g) {
    drawCircle(g, 8.4 * 0.5);
  }
  private void drawBar(final Graphics g) {
    g.setColor(SignalHead.colorBlack);
    g.drawLine(-3.1500000000000004, -8.4 * 0.5, 3.1500000000000004, -8.4 * 0.5);
  }

  private void drawLetter(final Graphics g) {
    final double r = 3.1500000000000004;
    // Stroke.DEFAULT is set for the outline and stays set on g afterwards.
    g.setStroke(Stroke.DEFAULT);
    g.setColor(lineColor);
    g.fillCircle(0.0f, -8.4 * 0.5, r);
    g.setColor(Color2.BLACK);
    g.drawCircle(0.0f, -8.4 * 0.5, r);
  }

  @Override
  public final void drawHousing(final Graphics g, final boolean cutTop) {

    final double w = 1.0f * 8.4;


    g.setColor(SignalHead.colorBlack);
    // post
    g.drawLine(0.0f, -w * 0.5, 0.0f, w);
    if (cutTop) {
      g.drawLine(-w * 0.5f, w, w * 0.5, w);
    }
  }

  @Override
  public final double getHeight() {
    return 8.4 * 2.0f;
  }


  @Override
  public final double getWidth() {
    return 8.4;
  }

  @Override
  public void drawAspect(Graphics g, GermanAspect state) {

    // Each piece below sets its own colour, so this call only decides what colour g keeps when no
    // case matches.
    g.setColor(lineColor);
    switch (state) {
      case HP0:
      case VR0:
      case HP00:
      case HP0_SH1:
        drawLetter(g);
        drawBottomPost(g);
        break;
      case HP1:
      case VR1:
        drawBar(g);
        drawBottomPost(g);
        break;
      case HP2:
      case VR2:
        drawLetter(g);
        drawTopPost(g);
        break;
      case ALL:
        drawLetter(g);
        drawBottomPost(g);
        drawTopPost(g);
        break;
      default:
        // no lamp lit.
        break;
    }
  }
}
