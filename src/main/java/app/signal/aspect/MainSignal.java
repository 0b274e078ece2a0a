/*
 * Draws a SignalAspect3 signal as a black two-part housing with three discs and a shared
 * LampDrawable. drawVariant colours the discs by state, paints unlit discs in
 * SignalHead.colorWhite, and hands an EventBus value to the lamp. Cases that show a state reading
 * draw the lamp inside the case and return. All others break to one final drawLamp call with
 * EventBus.OFF, or with primaryState() for ALL.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.SignalAspect3;

@SuppressWarnings("serial")
public final class MainSignal extends SignalColorBase {
  /**
   * Being static, this single lamp is shared by every MainSignal, and drawLamp only forwards to
   * it.
   */
  private static final LampDrawable lamp = new DigitFont(0.0f, 4.515000000000001, 0.945);
  
  private static final void drawLamp(final Graphics g, final EventBus state) {
    lamp.drawLamps(g, state);
  }

  /**
   * The three discs all have radius 1.68 and sit 4.2 apart, at y -9.03, -4.83 and -0.63.
   */
  private static final void drawLowest(final Graphics g) {
    g.fillCircle(0.0f, -9.030000000000001, 1.68);
  }

  private static final void drawMiddle(final Graphics g) {
    g.fillCircle(0.0f, -4.83, 1.68);
  }

  private static final void drawHighest(final Graphics g) {
    g.fillCircle(0.0f, -0.63, 1.68);
  }

  @Override
  public final void drawHousing(final Graphics g, final boolean cutTop) {
    g.setColor(SignalHead.colorBlack);

    // lower housing border.
    g.beginPath();
    // Each border starts from g.beginPath() and ends with save, closePath, restore. The lower one
    // works in y from -12.6 to -8.4, and the upper one in the mirror range 8.4 to 12.6.
    g.moveTo(-4.2, 2.9400000000000004);
    // The lower border's straight sides run from y 2.94 to -8.4 and are closed by two quadratic
    // curves that meet at (0, -12.6). The upper border starts at 3.57, leaving a 0.63 gap between
    // the two parts.
    g.lineTo(-4.2, -8.399999999999999);
    g.quadTo(-4.2, -12.6, 0.0f, -12.6);
    g.quadTo(4.2, -12.6, 4.2, -8.399999999999999);
    g.lineTo(4.2, 2.9400000000000004);
    g.closePath();
    g.fill();
    g.endPath();
    
    // upper housing border.
    g.beginPath();
    g.moveTo(-4.2, 3.5700000000000003);
    g.lineTo(4.2, 3.5700000000000003);
    g.lineTo(4.2, 8.399999999999999);
    g.quadTo(4.2, 12.6, 0.0f, 12.6);
    g.quadTo(-4.2, 12.6, -4.2, 8.399999999999999);
    g.closePath();
    g.fill();
    g.endPath();
    if (cutTop) {
      g.drawLine(-4.2, 12.6, 4.2, 12.6);
    }
  }

  @Override
  public final double getHeight() {
    return 25.2;
  }

  @Override
  public final double getWidth() {
    return 8.4;
  }
  
  @Override
  public void drawVariant(Graphics g, SignalAspect3 state) {
    // This stays OFF for every case that breaks, except ALL; cases that return skip the final
    // drawLamp, so the lamp is not drawn twice.
    EventBus lampState = EventBus.OFF;
    switch (state) {
      case S201:
      case S206:
        g.setColor(greenColor);
        drawLowest(g);
        g.setColor(SignalHead.colorWhite);
        drawMiddle(g);
        drawHighest(g);
        break;
      case S202:
        g.setColor(greenColor);
        drawLowest(g);
        g.setColor(SignalColorBase.whiteColor);
        drawLamp(g, primaryState());
        g.setColor(SignalHead.colorWhite);
        drawMiddle(g);
        drawHighest(g);
        return;
      case S202C:
        g.setColor(SignalColorBase.whiteColor);
        drawLamp(g, primaryState());
        g.setColor(SignalHead.colorWhite);
        drawLowest(g);
        drawMiddle(g);
        drawHighest(g);
        return;
      // These read secondaryState rather than primaryState.
      case S209:
      case S210:
        g.setColor(yellowColor);
        drawMiddle(g);
        g.setColor(SignalColorBase.whiteColor);
        drawLamp(g, secondaryState());
        g.setColor(SignalHead.colorWhite);
        drawLowest(g);
        drawHighest(g);
        return;
      case S212:
      case S214:
        g.setColor(yellowColor);
        drawMiddle(g);
        g.setColor(SignalHead.colorWhite);
        drawLowest(g);
        drawHighest(g);
        break;
      case S216:
        // The lowest disc takes SignalColorBase.whiteColor here, not the SignalHead.colorWhite
        // used for the unlit discs.
        g.setColor(SignalColorBase.whiteColor);
        drawLowest(g);
        g.setColor(SignalHead.colorWhite);
        drawMiddle(g);
        drawHighest(g);
        break;
      case S215:
      case S725B:
        g.setColor(redColor);
        drawHighest(g);
        g.setColor(SignalHead.colorWhite);
        drawLowest(g);
        drawMiddle(g);
        break;
      case ALL:
        g.setColor(greenColor);
        drawLowest(g);
        g.setColor(yellowColor);
        drawMiddle(g);
        g.setColor(redColor);
        drawHighest(g);
        g.setColor(whiteColor);
        lampState = primaryState();
        break;
      default:
        g.setColor(SignalHead.colorWhite);
        drawLowest(g);
        drawMiddle(g);
        drawHighest(g);
        break;
    }
    // Only reached from cases that break, with the colour the case set last: SignalHead.colorWhite
    // in all of them but ALL.
    drawLamp(g, lampState);
  }
}
