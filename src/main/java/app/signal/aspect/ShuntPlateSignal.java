/*
 * Draws a plate-style shunt symbol: a housing of base plus square mark, then two front nodes and a
 * hub coloured from a FeedbackAspect value. drawSymbol sets each colour just before the node it
 * paints, since the node helpers receive only the Graphics.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;
import app.layout.model2.FeedbackAspect;

public final class ShuntPlateSignal extends WheelPainter {

  @Override
  public void drawHousing(final Graphics graphics, final boolean switching) {
    // Base first so the square mark is painted over it.
    drawBase(graphics);
    drawSquareMark(graphics);

  }

  @Override
  public void drawSymbol(final Graphics graphics, FeedbackAspect feedbackAspect) {
    // ALL and FBXA return after drawing the hub with primaryState(). Every other aspect reaches the
    // final drawHub call with EventBus.OFF instead.
    switch (feedbackAspect) {
    case ALL:
      graphics.setColor(SymbolBase.colorOrange);
      addNodeFrontLeft(graphics);
      drawHub(graphics, primaryState());
      graphics.setColor(SymbolBase.colorGreen);
      addNodeFrontRight(graphics);
      return;
    // WARN lights only the front-left node and FB1A only the front-right one; the other node is
    // WHITE in each.
    case WARN:
      graphics.setColor(SymbolBase.colorOrange);
      addNodeFrontLeft(graphics);
      graphics.setColor(WHITE);
      addNodeFrontRight(graphics);
      break;
    case FB1A:
      graphics.setColor(SymbolBase.colorGreen);
      addNodeFrontRight(graphics);
      graphics.setColor(WHITE);
      addNodeFrontLeft(graphics);
      break;
    case FBXA:
      graphics.setColor(SymbolBase.colorOrange);
      addNodeFrontLeft(graphics);
      drawHub(graphics, primaryState());
      graphics.setColor(WHITE);
      addNodeFrontRight(graphics);
      return;
    default:
      graphics.setColor(WHITE);
      addNodeFrontLeft(graphics);
      addNodeFrontRight(graphics);
      break;
    }
    drawHub(graphics, EventBus.OFF);
  }

}
