/*
 * Draws a GermanAspect home signal as a grid of points over two black bars from RectSignalBase.
 * drawHousing shifts g by -2.1 in y and draws the bars. drawAspect then paints every grid point
 * once per call: the lit ones in RED, GREEN, AMBER or AbstractColoredSignal.WHITE, and the rest in
 * SignalHead.colorWhite. Each point takes whatever colour setColor set last before its draw call,
 * so moving a draw call across a setColor changes that point. Most cases use drawSidePoints, while
 * HL13_ZS1 and KE draw drawLeftMidPoint and drawRightMidPoint in its place.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanAspect;

public final class HomeSignal extends RectSignalBase {
 
  @Override
  public final void drawHousing(final Graphics g, final boolean cutTop) {
    // This shift is not undone here, so it remains on g for whatever the caller draws next.
    g.translate(0.0f, -2.1);
    g.setColor(SignalHead.colorBlack);
    RectSignalBase.drawBottomBar(g);
    RectSignalBase.drawTopBar(g);
  }
  
  @Override
  public final double getHeight() {
    // 21.0 is 2.5 × 8.4; getWidth is inherited from RectSignalBase.
    return 21.0;
  }

  @Override
  public void drawAspect(Graphics g, GermanAspect state) {
    // Only the coloured points change from case to case; each branch ends with the grid fully
    // painted, and paired labels such as HP0 and HL13 share one picture.
    switch (state) {
      case HP0:
      case HL13:
        g.setColor(AbstractColoredSignal.RED);
        // Red has to be set before drawCenterPoint, and the colorWhite call after it covers every
        // remaining point of this case.
        RectSignalBase.drawCenterPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      // A green lower-right point is the only coloured point here.
      case HL1:
      case HL4:
        g.setColor(AbstractColoredSignal.GREEN);
        RectSignalBase.drawLowerRightPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      // Green lower-right point and low row, with an amber upper-left point; HL3A below differs
      // only in leaving the low row in colorWhite.
      case HL2:
      case HL5:
        g.setColor(AbstractColoredSignal.GREEN);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawPointRowLow(g);
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawUpperLeftPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      // HL3B below keeps this picture and adds an amber high row.
      case HL3A:
      case HL6A:
        g.setColor(AbstractColoredSignal.GREEN);
        RectSignalBase.drawLowerRightPoint(g);
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawUpperLeftPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      case HL3B:
      case HL6B:
        g.setColor(AbstractColoredSignal.GREEN);
        RectSignalBase.drawLowerRightPoint(g);
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawPointRowHigh(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawPointRowLow(g);
        break;
      // An amber lower-left point is the only coloured point here.
      case HL7:
      case HL10:
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawLowerLeftPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      // These three pairs all light the lower-left and upper-left points amber: HL8/HL11 adds a
      // green low row, HL9B/HL12B adds an amber high row, and HL9A/HL12A adds nothing.
      case HL8:
      case HL11:
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawUpperLeftPoint(g);
        g.setColor(AbstractColoredSignal.GREEN);
        RectSignalBase.drawPointRowLow(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      case HL9A:
      case HL12A:
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawUpperLeftPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      case HL9B:
      case HL12B:
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawPointRowHigh(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawPointRowLow(g);
        break;
      // The red point moves from the centre, where HP0 has it, to the upper-right position.
      case HL13E:
        g.setColor(AbstractColoredSignal.RED);
        RectSignalBase.drawUpperRightPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      // The side points use AbstractColoredSignal.WHITE, a different constant from the
      // SignalHead.colorWhite used for the remaining points.
      case HL13_RA12:
        g.setColor(AbstractColoredSignal.RED);
        RectSignalBase.drawCenterPoint(g);
        g.setColor(AbstractColoredSignal.WHITE);
        RectSignalBase.drawSidePoints(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      // The left and right middle points stand in for drawSidePoints here, so the left one can
      // take AbstractColoredSignal.WHITE while the right one stays colorWhite.
      case HL13_ZS1:
        g.setColor(AbstractColoredSignal.RED);
        RectSignalBase.drawCenterPoint(g);
        g.setColor(AbstractColoredSignal.WHITE);
        RectSignalBase.drawLeftMidPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        RectSignalBase.drawRightMidPoint(g);
        break;
      // Same split of the middle points as HL13_ZS1, but without the red centre.
      case KE:
        g.setColor(AbstractColoredSignal.WHITE);
        RectSignalBase.drawLeftMidPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        RectSignalBase.drawRightMidPoint(g);
        break;
      // The three speed cases share an amber upper-left point; HL_60 adds an amber high row and
      // HL_100 a green low row. Each matches HL3A, HL3B or HL2 without their green lower-right
      // point.
      case HL_40:
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawUpperLeftPoint(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      case HL_60:
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawPointRowHigh(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawPointRowLow(g);
        break;
      case HL_100:
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawUpperLeftPoint(g);
        g.setColor(AbstractColoredSignal.GREEN);
        RectSignalBase.drawPointRowLow(g);
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
      // Every point gets a lamp colour and none gets colorWhite: green lower-right and low row,
      // amber upper-left, high row and lower-left, red centre and upper-right, and
      // AbstractColoredSignal.WHITE side points.
      case ALL:
        g.setColor(AbstractColoredSignal.GREEN);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawPointRowLow(g);
        g.setColor(AbstractColoredSignal.AMBER);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawPointRowHigh(g);
        RectSignalBase.drawLowerLeftPoint(g);
        g.setColor(AbstractColoredSignal.RED);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        g.setColor(AbstractColoredSignal.WHITE);
        RectSignalBase.drawSidePoints(g);
        break;
      // Any GermanAspect value without its own case shows the whole grid in colorWhite.
      default:
        g.setColor(SignalHead.colorWhite);
        RectSignalBase.drawLowerRightPoint(g);
        RectSignalBase.drawLowerLeftPoint(g);
        RectSignalBase.drawCenterPoint(g);
        RectSignalBase.drawUpperRightPoint(g);
        RectSignalBase.drawSidePoints(g);
        RectSignalBase.drawUpperLeftPoint(g);
        RectSignalBase.drawPointRowLow(g);
        RectSignalBase.drawPointRowHigh(g);
        break;
    }
  }
}
