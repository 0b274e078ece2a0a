/*
 * Draws a UsAspect signal head with a left and a right lamp on a mast. drawHousing places the two
 * large lamps. drawAspect picks one colour per lamp by state and fills the small left lamp, then
 * the small right one, each through a helper that sets the colour first. Any state without a case
 * shows both lamps white.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.UsAspect;

@SuppressWarnings("serial")
public final class SignalHeadA extends IndicatorBase {
  @Override
  public void drawHousing(Graphics g, boolean cutTop) {
    SignalHeadBase.drawMast(g, cutTop);
    SignalHeadBase.placeLampLeft(g);
    SignalHeadBase.placeLampRight(g);
  }
  
  @Override
  public final double getHeight() {
    return 13.860000000000001;
  }

  @Override
  public void drawAspect(Graphics g, UsAspect state) {
    // a and b only carry colours to the helpers; in the _OFF cases b goes to the left lamp, so
    // neither name stands for a side.
    Color2 a = null;
    Color2 b = null;

    switch (state) {
      // OFF is white on the left and red on the right; _OFF and __OFF mirror it.
      case OFF:
        a = SignalHead.colorWhite;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case STP:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        drawRight(g, a);
        break;
      // ALL shares the red-left, green-right picture of DIV_CLR and DIV_CLR_LIM.
      case DIV_CLR:
      case DIV_CLR_LIM:
      case ALL:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        b = SignalHeadBase.colorGreen;
        drawRight(g, b);
        break;
      case DIV_APP:
      case DIV_ADV_APP:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        b = SignalHeadBase.colorYellow;
        drawRight(g, b);
        break;
      case CLR:
        a = SignalHeadBase.colorGreen;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case APP:
      case ADV_APP:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case APP_DIV:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        drawRight(g, a);
        break;
      case APP_LIM:
      case APP_ADV:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorGreen;
        drawRight(g, b);
        break;
      // RES and APP_RES put colorOff on the right lamp instead of red or white.
      case RES:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        b = SignalHeadBase.colorOff;
        drawRight(g, b);
        break;
      case APP_RES:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorOff;
        drawRight(g, b);
        break;
      case _OFF:
      case __OFF:
        b = SignalHeadBase.colorRed;
        drawLeft(g, b);
        a = SignalHead.colorWhite;
        drawRight(g, a);
        break;
      case APP_OFF:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHead.colorWhite;
        drawRight(g, b);
        break;
      default:
        a = SignalHead.colorWhite;
        drawLeft(g, a);
        drawRight(g, a);
        break;
    }
  }
  /**
   * The colour set here stays on g after the lamp is placed.
   */
  private void drawLeft(final Graphics g, final Color2 c) {
    g.setColor(c);
    SignalHeadBase.placeSmallLampLeft(g);
  }
  
  private void drawRight(final Graphics g, final Color2 c) {
    g.setColor(c);
    SignalHeadBase.placeSmallLampRight(g);
  }
}
