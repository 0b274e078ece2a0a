/*
 * Gives subclasses one lamp helper: a 1.68-radius circle at x -1.68, at a y given by the caller.
 */
package app.signal.aspect;

import app.draw.Graphics;

public abstract class PostSignal extends AbstractSizedSignal {

  protected static final void drawPost(Graphics graphics, final double y) {
    graphics.fillCircle(-1.68, y, 1.68);
  }
}
