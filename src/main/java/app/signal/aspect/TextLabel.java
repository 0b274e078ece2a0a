package app.signal.aspect;

import app.draw.Font;
import app.draw.Graphics;
import app.draw.TextBox;
import app.layout.model2.EventBus;

@SuppressWarnings("serial")
public final class TextLabel implements LampDrawable {
  private final double textHeight;
  private final double x;
  private final double y;
  private final Font font;
  public TextLabel(final double x, final double y, final double textHeight, final int fontSize) {
    this.x = x;
    this.y = y;
    this.textHeight = textHeight;
    this.font = Font.create("Arial", fontSize);
  }

  @Override
  public void drawLamps(final Graphics g, final EventBus state) {
    // A hidden label returns before the font is set.
    if (state.isHidden()) {
      return;
    }
    final String text = state.getLabel();
    g.setFont(font);
    final TextBox box = g.createText(text);
    final double boxHeight = box.getHeight();
    final double boxWidth = box.getWidth();
    // X is offset by half the text width, and y by half of textHeight minus the line height. For
    // example, textHeight 10 and line height 6 give y + 2.
    g.drawString(text, x + (-0.5 * boxWidth), y + (textHeight  - boxHeight) * 0.5);
  }

  @Override
  public final double getX() {
    return x;
  }

  @Override
  public final double getY() {
    return y;
  }
}
