package app.xml;

import app.collect.immutable.NamedValue;
import app.io.FilePath;
import app.io.PathName;
import app.layout.model2.Address3;

import java.io.File;
import java.util.Locale;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Common helper functions for reading values from an xml file. These methods are
 * typically provided with an xml tag element name (for display in the exception message), an
 * attributes collection to read the information from, or alternatively the characters contained in
 * the xml element, and finally the attribute or tag name, or a message related to a tag.
 * <br>
 * The methods raise an exception (SAXException) if the data can't be parsed or converted. If the
 * user supplies the value 'null' for the default value, these methods will return null if no value
 * can be found. The exception will be a meaningful error message - user should be able to fix the
 * xml file based on this error.
 * 
 */
public class XmlUtil {

  private static final Logger logger = Logger.getLogger(XmlUtil.class.getName());

  private XmlUtil() {
  }

  /**
   * Maps text to an enum constant name. Letters are upper-cased, digits kept, anything else
   * becomes '_'. For example, "left-to-right" becomes "LEFT_TO_RIGHT". Empty input is returned
   * unchanged.
   */
  public static String toConstantName(String attributeName) {
    int len = attributeName.length();
    if (len == 0)
      return attributeName;

    StringBuilder b = new StringBuilder(len);
    for (int i = 0; i < len; ++i) {
      char c = attributeName.charAt(i);
      // anything other than a letter or digit becomes '_'
      if (!Character.isLetterOrDigit(c)) {
        c = '_';
      } else {
        if (Character.isLowerCase(c))
          c = Character.toUpperCase(c);
      }
      b.append(c);
    }
    return b.toString();
  }

  /**
   * Accepts only "true" or "false", ignoring case. "yes" or "1" is an error. Absent returns
   * defValue, which may be null.
   */
  public static Boolean optionalBoxedBoolean(String tagName, Attributes atts, String attributeName,
      Boolean defValue) throws SAXException {
    String input = atts.getValue(attributeName);
    if (input == null) {
      return defValue;
    }

    if (input.equalsIgnoreCase("true"))
      return true;

    if (input.equalsIgnoreCase("false"))
      return false;

    throw XmlErrors.invalidAttributeValue(tagName, attributeName, input);
  }

  /**
   * Same rules as optionalBoxedBoolean, with a primitive default.
   */
  public static boolean optionalBoolean(String tagName, Attributes atts, String attributeName,
      boolean defValue) throws SAXException {
    String input = atts.getValue(attributeName);
    if (input == null) {
      return defValue;
    }

    if (input.equalsIgnoreCase("true"))
      return true;

    if (input.equalsIgnoreCase("false"))
      return false;

    throw XmlErrors.invalidAttributeValue(tagName, attributeName, input);
  }

  /**
   * Reads the tag's element contents, and matches it against an enumeration value
   * @param enumClazz the enum class
   * @param tagName the tag name, for error messages
   * @param characters the element contents
   * @return the item from the enum class
   * @throws SAXException if no such value exists
   */
  public static <T extends Enum<T>> T parseEnum(Class<T> enumClazz, String tagName,
      CharSequence characters) throws SAXException {
    String sep = toText(tagName, characters);
    T result = null;
    try {
      // Only upper-cased, not passed through toConstantName. So "left-to-right" or surrounding
      // whitespace in the contents is an error.
      result = Enum.valueOf(enumClazz, sep.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      throw XmlErrors.invalidContents(tagName, sep);
    }
    return result;
  }

  /**
   * Reads a tag's attribute's text, and matches it against an enumeration value.
   * @param enumClazz the enum class
   * @param tagName the tag name, for error messages
   * @param atts the attributes
   * @param attributeName the attribute to read
   * @return the item from the enum class
   * @throws SAXException if the attribute is missing or matches no value
   */
  public static <T extends Enum<T>> T requiredEnumAttribute(Class<T> enumClazz, String tagName,
      Attributes atts, String attributeName) throws SAXException {
    String sep = atts.getValue(attributeName);
    if (sep == null) {
      throw XmlErrors.missingAttribute(tagName, attributeName);
    }

    // Missing is an error. A present value is converted by toConstantName, so "left-to-right"
    // matches LEFT_TO_RIGHT.
    return parseEnumValue(enumClazz, tagName, attributeName, sep);
  }

  /**
   * Reads a tag's attribute's text, and compares it against legal enums of the same type as the
   * specified default. If the attribute is missing or the value can't be matched, the default is
   * returned.
   * @param tagName the tag name
   * @param atts the attributes
   * @param attributeName the attribute to read
   * @param defValue the default value
   * @return the value matching the user's desired string
   */
  public static <T extends Enum<T>> T enumAttributeOrDefault(String tagName, Attributes atts,
      String attributeName, T defValue) {
    String stringValue = atts.getValue(attributeName);
    if (stringValue == null || defValue == null) {
      return defValue;
    }

    @SuppressWarnings("unchecked")
    Class<T> enumClazz = defValue.getDeclaringClass();
    String constantValue = toConstantName(stringValue);

    T result = null;
    try {
      result = Enum.valueOf(enumClazz, constantValue);
    } catch (IllegalArgumentException ex) {
      // An unknown value is logged and replaced by defValue instead of failing the parse.
      logger.warning("Illegal value '" + stringValue + "' for enum " + enumClazz.getName());
      result = defValue;
    }
    return result;
  }

  public static <T extends Enum<T>> T parseEnumValue(Class<T> enumClazz, String tagName,
      String attributeName, String sep) throws SAXException {
    T result = null;
    String constantValue = toConstantName(sep);
    try {
      result = Enum.valueOf(enumClazz, constantValue);
    } catch (IllegalArgumentException ex) {
      throw XmlErrors.invalidAttributeValue(tagName, attributeName, sep);
    }
    return result;
  }

  public static float parseFloat(String tagName, CharSequence characters) throws SAXException {
    String t = characters.toString();
    float result = 0f;
    try {
      // Float.parseFloat ignores surrounding whitespace and accepts forms such as "NaN",
      // "Infinity" and "1.5f".
      result = Float.parseFloat(t);
    } catch (NumberFormatException nfe) {
      throw XmlErrors.invalidContents(tagName, t);
    }
    return result;
  }

  public static float requiredFloatAttribute(String tagName, Attributes atts,
      String attributeName) throws SAXException {
    String input = atts.getValue(attributeName);
    float result = 0f;
    if (input == null) {
      throw XmlErrors.missingAttribute(tagName, attributeName);
    }

    try {
      result = Float.parseFloat(input);
    } catch (NumberFormatException nfe) {
      throw XmlErrors.invalidAttributeValue(tagName, attributeName, input);
    }
    return result;
  }

  public static float floatAttribute(String tagName, Attributes atts, String attributeName,
      float defaultValue) throws SAXException {
    String input = atts.getValue(attributeName);
    // Absent gives defaultValue. A present but unparsable value is an error, not a fallback.
    float result = defaultValue;

    if (input != null) {
      try {
        result = Float.parseFloat(input);
      } catch (NumberFormatException nfe) {
        throw XmlErrors.invalidAttributeValue(tagName, attributeName, input);
      }
    }
    return result;
  }

  public static Address3 parseIdentifier(String tagName, CharSequence characters) {
    // Trims element text. tagName is not used here or in idAttribute.
    return Address3.parse(characters.toString().trim());
  }

  public static Address3 idAttribute(String tagName, Attributes atts) {
    // Reads the "id" attribute without trimming; an absent attribute passes null on.
    return Address3.parse(atts.getValue("id"));
  }

  /**
   * Reads the element contents as an integer
   * @param tagName the tag name, for error messages
   * @param characters the element contents
   * @return the integer value
   * @throws SAXException if the contents are not an integer
   */
  public static int parseInt(String tagName, CharSequence characters) throws SAXException {
    String contents = characters.toString();
    int result = 0;
    try {
      // Integer.parseInt does not trim, so contents like " 42\n" are rejected.
      result = Integer.parseInt(contents);
    } catch (NumberFormatException nfe) {
      throw XmlErrors.invalidContents(tagName, contents);
    }
    return result;
  }

  public static int requiredIntAttribute(String tagName, Attributes atts, String attributeName)
      throws SAXException {
    String input = atts.getValue(attributeName);
    if (input == null) {
      throw XmlErrors.missingAttribute(tagName, attributeName);
    }

    int result = 0;
    try {
      result = Integer.parseInt(input);
    } catch (NumberFormatException ex) {
      throw XmlErrors.invalidAttributeValue(tagName, attributeName, input);
    }
    return result;
  }

  public static int intAttribute(String tagName, Attributes atts, String attributeName,
      int defValue) throws SAXException {
    String input = atts.getValue(attributeName);
    // Absent gives defValue; present but not an integer is an error.
    int result = defValue;
    if (input != null) {
      try {
        result = Integer.parseInt(input);
      } catch (NumberFormatException nfe) {
        throw XmlErrors.invalidAttributeValue(tagName, attributeName, input);
      }
    }
    return result;
  }

  public static PathName pathAttribute(String tagName, Attributes atts, String attributeName)
      throws SAXException {

    // An absent attribute gives PathName.EMPTY, but a present empty value is an error.
    String input = atts.getValue(attributeName);
    if (input == null)
      return PathName.EMPTY;
     
    if (input.isEmpty()) {
      throw XmlErrors.invalidAttributeValue(tagName, attributeName, input);
    }

    // paths starting with '~' or the file separator are taken as files,
    // anything else is resolved against the root
    char first = input.charAt(0);
    FilePath file;
    if (first == '~' || first == File.separatorChar) {
      file = FilePath.fromFile(new File(input));
    } else {
      file = FilePath.parseInto(FilePath.ROOT, input);
    }

    return PathName.fromFolder(file);
  }

  public static String toText(String desc, CharSequence characters) {
    // Returned as-is: not trimmed, and desc is unused.
    return characters.toString();
  }

  public static String requiredStringAttribute(String tagName, Attributes atts, String attributeName)
      throws SAXException {
    // Both absent and empty values are errors.
    String result = atts.getValue(attributeName);
    if (result == null) {
      throw XmlErrors.missingAttribute(tagName, attributeName);
    }
    if (result.length() == 0) {
      throw XmlErrors.invalidAttributeValue(tagName, attributeName, result);
    }

    return result;
  }

  public static String stringAttribute(String tagName, Attributes atts, String attributeName,
      String defValue) throws SAXException {
    String result = atts.getValue(attributeName);
    if (result == null) {
      return defValue;
    }
    // An empty value is rejected when defValue is non-empty, and returned as-is when defValue is
    // empty or null.
    if (result.length() == 0 && defValue != null && defValue.length() > 0) {
      throw XmlErrors.invalidAttributeValue(tagName, attributeName, result);
    }
    return result;
  }

  public static String textOf(String tagName, CharSequence characters) {
    return toText(tagName, characters);
  }
  
  public static String enumToLowerName(Enum<?> value) {
    // Reverse of toConstantName for upper-case names. LEFT_TO_RIGHT becomes "left_to_right", which
    // toConstantName maps back.
    return value.name().toLowerCase(Locale.ROOT);
  }
  
  public static String namedToLowerName(NamedValue<?> value) {
    return value.name().toLowerCase(Locale.ROOT);
  }

}
