/*
 * Draws a CanadianAspect head with one lamp far left: drawHousing adds the large far-left lamp,
 * and drawAspect fills the small one red, green or yellow by state, or white for any other state,
 * RES included.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.CanadianAspect;

@SuppressWarnings("serial")
public final class DistantSignalB extends TypedSignalHead {
  @Override
  public void drawHousing(final Graphics g, final boolean cutTop) {
    super.drawHousing(g, cutTop);
    SignalHeadBase.placeLampFarLeft(g);
  }
  @Override
  public void drawAspect(Graphics g, CanadianAspect state) {
    Color2 a = null;
    switch (state) {
      case STP:
      case ALL:
        a = SignalHeadBase.colorRed;
        break;
      case CLR:
        a = SignalHeadBase.colorGreen;
        break;
      case ADV_CLR_STP:
      case CLR_STP:
        a = SignalHeadBase.colorYellow;
        break;
      default:
        a = SignalHead.colorWhite;
        break;
    }
    g.setColor(a);
    SignalHeadBase.placeSmallLampFarLeft(g);
  }
}
