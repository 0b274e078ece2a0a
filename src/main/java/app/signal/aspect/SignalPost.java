/*
 * Abstract base for signals drawn as a black post with arms. drawHousing paints the post at x
 * -2.2. Subclasses add arms through drawUpper, drawLower, drawUpperAlt and drawLowerAlt, each
 * built on drawArm.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.draw.Stroke;

@SuppressWarnings("serial")
public abstract class SignalPost extends ScaledSignalBase {
  private static final Color2 shadeColor = Color2.red(160);
  private static final Stroke strokeWidth = Stroke.solid(3.0);
  private void drawArm(Graphics g, final double x, final double y) {
    // The arm is a thick shadeColor line from x - 2 to x + 5.88 (8.4 × 0.7), with a thin white
    // line from x - 1 over it. It ends in a white disc of radius 1.68 outlined in shadeColor.
    final double xBase = x + (8.4 * 0.7);
    g.setStroke(strokeWidth);
    g.setColor(shadeColor);
    g.drawLine(x + 1.0 - 3.0f, y, xBase, y);
    g.setColor(Color2.WHITE);
    g.setStroke(Stroke.DEFAULT);
    g.drawLine(x + 2.0 - 3.0f, y, xBase, y);
    g.setColor(Color2.WHITE);
    g.fillCircle(xBase, y, (8.4 * 0.2));
    g.setColor(shadeColor);
    g.drawCircle(xBase, y, (8.4 * 0.2));
  }
  
  @Override
  public final void drawHousing(final Graphics g, final boolean cutTop) {
    g.setColor(SignalHead.colorBlack);
    // draw the signal post.
    g.setStroke(ScaledSignalBase.twoScale);
    g.drawLine(-2.2, -5.670000000000001, -2.2, 9.450000000000001);
    g.setStroke(Stroke.DEFAULT);
    if (cutTop) {
      g.setStroke(Stroke.DEFAULT);
      g.drawLine(-5.2, 9.450000000000001, 0.7999999999999998, 9.450000000000001);
    }
  }

  @Override
  public final double getHeight() {
    return 2.25f * 8.4;
  }

  @Override
  public final double getWidth() {
    return 8.4;
  }

  protected final void drawUpper(Graphics g) {
    // The translate and rotate calls come in pairs with negated values; change both halves
    // together.
    g.translate(-2.2, -3.670000000000001);
    g.rotate(-0.125);
    drawArm(g, 0.0f, 0.0f);
    g.rotate(0.125);
    g.translate(2.2, 3.670000000000001);
  }

  protected final void drawLower(Graphics g) {
    // Same anchor (-2.2, -3.67) as drawUpper, but without the -0.125 turn.
    drawArm(g, -2.2, -3.670000000000001);
  }

  /**
   * The Alt pair anchors at (-2.2, 5.57) and differs only in the turn, -0.125 or -0.25.
   */
  protected final void drawUpperAlt(Graphics g) {
    g.translate(-2.2, 5.569999999999999);
    g.rotate(-0.125);
    drawArm(g, 0.0f, 0.0f);
    g.rotate(0.125);
    g.translate(2.2, -5.569999999999999);
  }

  protected final void drawLowerAlt(Graphics g) {
    g.translate(-2.2, 5.569999999999999);
    g.rotate(-0.25);
    drawArm(g, 0.0f, 0.0f);
    g.rotate(0.25);
    g.translate(2.2, -5.569999999999999);
  }
}
