package app.xml;

/**
 * Xml writer that collects its output in a StringBuilder, without indenting.
 *
 */
public final class StringXmlWriter extends AbstractXmlWriter {
  /**
   * Tags are not tracked, so callers must balance start and end tags themselves.
   */
  private final StringBuilder sb;

  public StringXmlWriter(int sizeEstimate) {
    this(new StringBuilder(sizeEstimate));
  }

  public StringXmlWriter(StringBuilder sb) {
    this.sb = sb;
  }

  @Override
  protected void writeChar(char ch) {
    sb.append(ch);
  }

  @Override
  protected void writeRaw(String s) {
    sb.append(s);
  }

  @Override
  public String toString() {
    return sb.toString();
  }

  /**
   * Output stays on one line; no line breaks or indents are written.
   */
  @Override
  protected void newline() {
    // no indenting required
  }

  @Override
  protected void beforeText() {
    // nothing here
  }

  @Override
  protected void beforeAttribute() {
  }

}
