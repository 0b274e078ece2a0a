/*
 * Builds every XmlWriter call from five subclass hooks: writeChar, writeRaw, newline, beforeText
 * and beforeAttribute. Text and attribute values are walked char by char through writeEscapedAt.
 * That method turns a surrogate pair into one numeric reference and hands every other char to
 * writeEscapedChar. Subclasses decide layout and state checks through the hooks. Tag and element
 * methods that are not final can be overridden so a subclass can track open tags.
 */
package app.xml;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Does bits of the writer writing that are generic to all subclasses.
 *
 */
public abstract class AbstractXmlWriter implements XmlWriter {

  protected abstract void beforeText();

  protected abstract void beforeAttribute();

  protected abstract void writeChar(char c);

  protected abstract void writeRaw(String s);

  protected abstract void newline();

  private static final Logger logger = Logger.getLogger(AbstractXmlWriter.class.getName());

  private void writeEscapedChar(char remaining) {

    // Markup chars and tab, LF and CR get references, so they keep their meaning inside quoted
    // attribute values as well as in text. For example, a newline in a value is written as &#10;.
    switch (remaining) {
      case '&':
        writeRaw("&amp;");
        return;

      case '\'':
        writeRaw("&apos;");
        return;

      case '<':
        writeRaw("&lt;");
        return;

      case '"':
        writeRaw("&quot;");
        return;

      case '>':
        writeRaw("&gt;");
        return;

      case '\n':
        writeRaw("&#10;");
        return;

      case '\r':
        writeRaw("&#13;");
        return;

      case '\t':
        writeRaw("&#9;");
        return;
    }

    // Every char above 126 becomes a decimal reference, so the output stays ASCII. For example,
    // 'é' (233) is written as &#233;.
    if (remaining > 126) {
      writeRaw("&#");
      writeRaw(Integer.toString(remaining));
      writeChar(';');
      return;
    }

    // Only control chars other than tab, LF and CR reach this point, because those three were
    // handled above. They are dropped from the output and logged at CONFIG.
    if (remaining < 32) {
      if (logger.isLoggable(Level.CONFIG)) // allowed cr, lf and tab
        logger.config("Invisible character #" + Integer.toString(remaining) + " in XML skipped");
      return;
    }

    writeChar(remaining);
  }

  /**
   * Escapes the char at index i of s. A surrogate pair is written as one numeric reference to its
   * code point. Returns the index of the last char consumed.
   */
  private int writeEscapedAt(String s, int i) {
    char c = s.charAt(i);
    // A high surrogate without a following low surrogate falls through to writeEscapedChar. There
    // it is above 126, so it becomes a reference to its own value. A valid pair such as U+1F600 is
    // written as &#128512;.
    if (Character.isHighSurrogate(c) && i + 1 < s.length()
        && Character.isLowSurrogate(s.charAt(i + 1))) {
      writeRaw("&#");
      writeRaw(Integer.toString(Character.toCodePoint(c, s.charAt(i + 1))));
      writeChar(';');
      // Returning i + 1 makes the caller's ++i step past the low surrogate.
      return i + 1;
    }
    writeEscapedChar(c);
    return i;
  }

  @Override
  public final XmlWriter attribute(String name, String value) {
    // The hook runs even when value is null, so the subclass's state check still applies. A null
    // value then writes nothing.
    beforeAttribute();
    if (value != null) {
      writeChar(' ');
      writeRaw(name);
      writeRaw("=\"");
      int sz = value.length();
      for (int i = 0; i < sz; ++i) {
        i = writeEscapedAt(value, i);
      }
      writeChar('"');
    }
    return this;
  }

  @Override
  public final XmlWriter attributeBoolean(String name, boolean value) {
    return attribute(name, Boolean.toString(value));
  }

  @Override
  public final XmlWriter attributeFloat(String name, float value) {
    // A NaN value omits the attribute entirely.
    if (!Float.isNaN(value))
      attribute(name, Float.toString(value));
    return this;
  }

  @Override
  public final XmlWriter attributeInt(String name, int value) {
    return attribute(name, Integer.toString(value));
  }

  @Override
  public XmlWriter closeEmptyTag() {
    writeRaw("/>");
    return this;
  }

  @Override
  public XmlWriter closeStartTag() {
    writeChar('>');
    return this;
  }

  @Override
  public XmlWriter element(String tag, String data) {
    if (data != null) {
      newline();
      writeChar('<');
      writeRaw(tag);
      // Empty data produces the self-closing form <tag/>, which is what emptyElement relies on.
      // Null data writes nothing, not even the newline.
      if (data.length() > 0) {
        writeChar('>');
        text(data);
        writeRaw("</");
        writeRaw(tag);
        writeChar('>');
      } else {
        writeRaw("/>");
      }
    }
    return this;
  }

  @Override
  public final XmlWriter elementFloat(String tag, float data) {
    // Unlike attributeFloat and textFloat, NaN is not skipped here, so it is written as the text
    // NaN.
    return element(tag, Float.toString(data));
  }

  @Override
  public final XmlWriter elementInt(String tag, int data) {
    return element(tag, Integer.toString(data));
  }

  @Override
  public XmlWriter endTag(String tag) {
    writeRaw("</");
    writeRaw(tag);
    writeChar('>');
    return this;
  }

  @Override
  public final XmlWriter emptyElement(String tag) {
    return element(tag, "");
  }

  @Override
  public XmlWriter startTagClosed(String tag) {
    // Both calls go through methods a subclass may override, so its open-tag bookkeeping still
    // runs.
    startTag(tag);
    closeStartTag();
    return this;
  }

  @Override
  public XmlWriter startTag(String tag) {
    newline();
    writeChar('<');
    writeRaw(tag);
    return this;
  }

  @Override
  public final XmlWriter text(String contents) {
    beforeText();
    int sz = contents.length();
    for (int i = 0; i < sz; ++i)
      i = writeEscapedAt(contents, i);
    return this;
  }

  @Override
  public final XmlWriter textDouble(double value) {
    beforeText();
    if (!Double.isNaN(value))
      writeRaw(Double.toString(value));
    return this;
  }

  @Override
  public final XmlWriter textFloat(float value) {
    beforeText();
    if (!Float.isNaN(value))
      writeRaw(Float.toString(value));
    return this;
  }

  @Override
  public final XmlWriter textInt(int value) {
    beforeText();
    writeRaw(Integer.toString(value));
    return this;
  }

}
