/*
 * Draws a UsAspect indicator with one lamp far left: drawHousing adds the large far-left lamp to
 * the base housing, and drawAspect fills the small far-left lamp in a colour picked by state, or
 * white for any state not listed.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.UsAspect;

@SuppressWarnings("serial")
public final class DistantSignal3 extends IndicatorBase {
  @Override
  public void drawHousing(final Graphics g, final boolean cutTop) {
    super.drawHousing(g, cutTop);
    SignalHeadBase.placeLampFarLeft(g);
  }
  @Override
  public void drawAspect(Graphics g, UsAspect state) {
    Color2 a = null;

    switch (state) {
      case STP:
      case ALL:
        a = SignalHeadBase.colorRed;
        break;
      case APP:
      case ADV_APP:
        a = SignalHeadBase.colorYellow;
        break;
      case CLR:
        a = SignalHeadBase.colorGreen;
        break;
      case RES:
        a = SignalHeadBase.colorOff;
        break;
      default:
        a = SignalHead.colorWhite;
        break;
    }

    g.setColor(a);
    SignalHeadBase.placeSmallLampFarLeft(g);
  }
}
