/*
 * Draws a GermanAspect shunt signal: a black square holding a white disc, set on a post.
 * drawAspect draws a black line of stroke 2.0 across the disc, either flat or turned by -0.125
 * depending on the state. ALL draws both lines, and states with no case draw none.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.draw.Stroke;
import app.layout.model2.GermanAspect;

@SuppressWarnings("serial")
public final class ShuntSignal3 extends ScaledSignalBase {
  private static final Stroke strokeWidth2 = Stroke.solid(2.0);
  
  /**
   * The same bar as drawBar inside a rotate -0.125/+0.125 pair; both halves must stay balanced.
   */
  private void drawPost(final Graphics g) {
    g.rotate(-0.125);
    drawBar(g);
    g.rotate(0.125);
  }
  
  private void drawBar(final Graphics g) {
    // The line spans x ±3.36 (8.4 × 0.4) through the origin, a little wider than the disc of
    // radius 3.15.
    g.drawLine(-8.4 * 0.4, 0.0f, 8.4 * 0.4, 0.0f);
  }

  @Override
  public final void drawHousing(final Graphics g, final boolean cutTop) {
    g.setColor(SignalHead.colorBlack);
    // signal background, black square.
    g.fillRect(-4.2, -4.2, 8.4, 8.4);
    // signal post
    g.setStroke(ScaledSignalBase.twoScale);
    g.drawLine(0.0f, 4.2, 0.0f, 8.4);
    // The stroke goes back to DEFAULT before the cutTop line, so that line is drawn thin.
    g.setStroke(Stroke.DEFAULT);
    if (cutTop) {
      g.drawLine(-4.2, 8.4, 4.2, 8.4);
    }
    
    // lamp body, white circle.
    g.setColor(AbstractColoredSignal.WHITE);
    g.fillCircle(0.0f, 0.0f, 3.1500000000000004);

  }

  @Override
  public final double getHeight() {
    return 16.8;
  }


  @Override
  public final double getWidth() {
    return 8.4;
  }

  @Override
  public void drawAspect(Graphics g, GermanAspect state) {
    g.setColor(SignalHead.colorBlack);
    // The black colour and the 2.0 stroke stay set on g after this call, even when no case draws.
    g.setStroke(strokeWidth2);
    switch (state) {
      case HP0:
      case HP00:
      case SH0:
      case VR0:
        drawBar(g);
        break;
      case HP1:
      case HP2:
      case SH1:
      case HP0_SH1:
      case VR1:
      case VR2:
        drawPost(g);
        break;
      case ALL:
        drawBar(g);
        drawPost(g);
        break;
      default:
        break;
    }
  }
}
