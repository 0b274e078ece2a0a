/*
 * Declares a fluent API for writing XML in which each call returns the writer, so calls can be
 * chained. A start tag begins with startTag and is followed by attributes. Then either
 * closeStartTag is called, followed by content and endTag, or closeEmptyTag. The element methods
 * write a whole element in one call.
 */
package app.xml;

/**
 * Interface for writing XML files.
 */
public interface XmlWriter {

  public XmlWriter attribute(String name, String contents);

  public XmlWriter attributeBoolean(String name, boolean value);

  public XmlWriter attributeFloat(String name, float value);

  public XmlWriter attributeInt(String name, int value);

  public XmlWriter closeEmptyTag();

  public XmlWriter closeStartTag();

  public XmlWriter element(String tag, String textValue);

  public XmlWriter elementFloat(String tag, float floatValue);

  public XmlWriter elementInt(String tag, int intValue);

  public XmlWriter emptyElement(String tag);

  public XmlWriter endTag(String tag);

  public XmlWriter startTag(String tag);
  
  public XmlWriter startTagClosed(String tag);
  
  public XmlWriter text(String contents);

  public XmlWriter textDouble(double value);

  public XmlWriter textFloat(float value);

  public XmlWriter textInt(int value);

}
