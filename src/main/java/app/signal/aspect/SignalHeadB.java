/*
 * Draws a CanadianAspect signal head with a left and a right lamp on a mast. drawHousing places
 * the two large lamps. drawAspect chooses a left and a right colour per state and fills the small
 * left lamp, then the small right one. Any state without a case shows both lamps white.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.CanadianAspect;

@SuppressWarnings("serial")
public final class SignalHeadB extends TypedSignalHead {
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
  public void drawAspect(final Graphics g, final CanadianAspect state) {
    // a and b are plain colour holders; the off cases pass b to the left lamp.
    Color2 a = null;
    Color2 b = null;
    // Many cases repeat the same colour pair in separate branches, so changing one leaves its
    // twins as they were. Yellow/green: CLR_LIM and CLR_MED. Yellow/red: LIM_STP, MED_STP, LIM_RES
    // and MED_RES. Red/yellow: DIV, DIV_STP, SLW_STP and RES. Green/yellow: LIM_DIV, MED_DIV,
    // MED_SLW and LIM_SLW. Green/red: LIM_CLR and MED_CLR.
    switch (state) {
      // TL_SID shows the same two reds as STP.
      case TL_SID:
      case STP:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        drawRight(g, a);
        break;
      // ALL is red/green, like DIV_CLR and SLW_CLR, rather than one of every lamp colour.
      case ALL:
      case DIV_CLR:
      case SLW_CLR:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        b = SignalHeadBase.colorGreen;
        drawRight(g, b);
        break;
      case CLR_DIV:
      case CLR_SLW:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        drawRight(g, a);
        break; 
      // CLR and MED_LIM both light two greens.
      case CLR:
      case MED_LIM:
        a = SignalHeadBase.colorGreen;
        drawLeft(g, a);
        drawRight(g, a);
        break;
      case CLR_LIM:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorGreen;
        drawRight(g, b);
        break;
      case CLR_MED:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorGreen;
        drawRight(g, b);
        break;
      case DIV:
      case DIV_STP:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        b = SignalHeadBase.colorYellow;
        drawRight(g, b);
        break;
      case LIM_STP:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case MED_STP:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case SLW_STP:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        b = SignalHeadBase.colorYellow;
        drawRight(g, b);
        break;
      case LIM_RES:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case MED_RES:
        a = SignalHeadBase.colorYellow;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case LIM_DIV:
        a = SignalHeadBase.colorGreen;
        drawLeft(g, a);
        b = SignalHeadBase.colorYellow;
        drawRight(g, b);
        break;
      case MED_DIV:
        a = SignalHeadBase.colorGreen;
        drawLeft(g, a);
        b = SignalHeadBase.colorYellow;
        drawRight(g, b);
        break;
      case MED_SLW:
        a = SignalHeadBase.colorGreen;
        drawLeft(g, a);
        b = SignalHeadBase.colorYellow;
        drawRight(g, b);
        break;
      case LIM_SLW:
        a = SignalHeadBase.colorGreen;
        drawLeft(g, a);
        b = SignalHeadBase.colorYellow;
        drawRight(g, b);
        break;
      case LIM_CLR:
        a = SignalHeadBase.colorGreen;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case MED_CLR:
        a = SignalHeadBase.colorGreen;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
        drawRight(g, b);
        break;
      case RES:
        a = SignalHeadBase.colorRed;
        drawLeft(g, a);
        b = SignalHeadBase.colorYellow;
        drawRight(g, b);
        break;
      // Each of the off cases keeps white on one lamp. Most put red, green or yellow on the left
      // with white on the right; _OFF puts white on the left and red on the right.
      case __OFF:
        b = SignalHeadBase.colorRed;
        drawLeft(g, b);
        a = SignalHead.colorWhite;
        drawRight(g, a);
        break;
      case _MED_OFF:
        b = SignalHeadBase.colorGreen;
        drawLeft(g, b);
        a = SignalHead.colorWhite;
        drawRight(g, a);
        break;
      case _TO_OFF:
      case TO_OFF:
        b = SignalHeadBase.colorYellow;
        drawLeft(g, b);
        a = SignalHead.colorWhite;
        drawRight(g, a);
        break;
      case _OFF:
        a = SignalHead.colorWhite;
        drawLeft(g, a);
        b = SignalHeadBase.colorRed;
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
   * The colour is set before the lamp is placed and stays on g afterwards.
   */
  private void drawLeft(Graphics g, Color2 c) {
    g.setColor(c);
    SignalHeadBase.placeSmallLampLeft(g);
  }
  private void drawRight(Graphics g, Color2 c) {
    g.setColor(c);
    SignalHeadBase.placeSmallLampRight(g);
  }
}
