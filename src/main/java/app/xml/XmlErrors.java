/*
 * Builds, without throwing, the SAXException that callers throw when XML input is rejected. Each
 * message quotes the tag and the offending name or value so the input can be corrected. For
 * example, missingAttribute("node", "id") gives "No attribute 'id' specified in tag 'node'.".
 */
package app.xml;

import org.xml.sax.SAXException;

public class XmlErrors {
  public static SAXException missingAttribute(String tag, String attribute) {
    return new SAXException("No attribute '" + attribute + "' specified in tag '" + tag + "'.");
  }

  public static SAXException missingSubHandler(String tag) {
    return new SAXException("No sub handler used in tag '" + tag + "'.");
  }

  /**
   * The first argument is the enclosing tag and the second is the child tag that was not allowed.
   */
  public static SAXException unexpectedSubtag(String tag, String tagName) {
    return new SAXException("No subtag '" + tagName + "' allowed in tag '" + tag + "'.");
  }

  public static SAXException missingRequiredTag(String tag) {
    return new SAXException("No required tag '" + tag + "' specified.");
  }

  public static SAXException invalidValue(String tag, String value) {
    return new SAXException("Wrong attribute value in tag '" + tag + "' : " + value);
  }
  
  public static SAXException invalidAttributeValue(String tag,String attribute,String value) {
    return new SAXException("Wrong attribute value '" + value + "' specified in attribute '"+attribute+"' in tag '" + tag + "'.");
  }
  
  public static SAXException invalidContents(String tag,String value) {
    return new SAXException("Wrong contents '" + value + "' in tag '" + tag + "'.");
  }

}
